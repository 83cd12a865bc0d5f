/*
 * A TcpAcceptor with an empty run; the decoder fills one per frame with connection and service.
 */
package com.lornelix.commons.ssf.nio;

import com.lornelix.commons.ssf.TcpAcceptor;

class NioAcceptor extends TcpAcceptor {

    /*
     * (non-Javadoc)
     * 
     * @see com.lornelix.commons.ssf.TcpAcceptor#run()
     */
    @Override
    public void run() {
        // NOP
    }
}
