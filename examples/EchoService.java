import com.lornelix.commons.ssf.BigEndianIntLenMessageReceiver;
import com.lornelix.commons.ssf.BigEndianIntLenMessageSender;
import com.lornelix.commons.ssf.Receiver;
import com.lornelix.commons.ssf.Sender;
import com.lornelix.commons.ssf.ServiceContext;
import com.lornelix.commons.ssf.TcpService;
import com.lornelix.commons.ssf.TransportFactory;
import com.lornelix.commons.util.TcpUtil;

import java.net.ServerSocket;

/**
 * The library's example: one TCP service on a free loopback port, framed by a 4-byte big-endian
 * length, whose handler answers each frame in upper case; a client talks to it once.
 */
public class EchoService {

    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TcpService service = new TcpService();
        service.setName("echo");
        service.setBindAddr("127.0.0.1");
        service.setPort(port);
        service.setTransportFactory(new TransportFactory() {
            public Receiver getReceiver(ServiceContext ctx) {
                return new BigEndianIntLenMessageReceiver();
            }

            public Sender getSender(ServiceContext ctx) {
                return new BigEndianIntLenMessageSender();
            }
        });
        // the caller's dispatcher picks the handler for each message
        service.setDispatcher(ctx -> c -> new String((byte[]) c.getMessage()).toUpperCase().getBytes());
        service.start();
        try {
            String answer = TcpUtil.sendRecvByBigEndianIntLength("127.0.0.1", port, 3000, "hello, service");
            System.out.println("sent \"hello, service\" to 127.0.0.1:" + port + ", got \"" + answer + "\"");
        } finally {
            service.stop();
        }
    }
}
