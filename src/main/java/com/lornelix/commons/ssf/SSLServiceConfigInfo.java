package com.lornelix.commons.ssf;

import com.lornelix.commons.server.SSLConfigInfo;

/**
 * TcpService 的 SSL 配置信息，与 {@link SSLConfigInfo} 相同；sslType 为空时使用 TLS，
 * 算法与存储类型为空时使用 JDK 默认值。
 */
public class SSLServiceConfigInfo extends SSLConfigInfo {
}
