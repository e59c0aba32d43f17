/*
 * Builds a new Apache HttpClient on each call, with fixed connect and read timeouts, an 8 KiB
 * buffer, HTTP/1.1, UTF-8 content, a pooled connection manager and a bounded retry handler. Plain
 * http on port 80 is always registered, and https on 443 only when the caller passes true. The
 * nested TLS factory opens a plain socket and connects it using the timeouts read back from the
 * params it is handed. It then wraps that socket in a TLS socket from the platform default factory
 * with HTTPS endpoint identification, so the handshake checks the certificate against the host
 * name before the socket is returned.
 */
package com.obtatec.ad.sdkbase.core.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 创建HttpHelper每次请求使用的客户端：连接/读取超时、重试策略、http与https协议注册
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {
	/** 连接超时 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	/** 读取超时 */
	private static final int SO_TIMEOUT = 15 * 1000;
	/**
	 * 8 * 1024 = 8192 bytes; applied to each connection through the params object.
	 */
	private static final int SOCKET_BUFFER_SIZE = 8 * 1024;
	/** HttpHelper.execute 出错时询问重试处理器，最多重试次数 */
	private static final int RETRY_COUNT = 3;

	/**
	 * @param https 请求地址是否为https；为true时注册https协议（443端口）
	 */
	public static AbstractHttpClient create(boolean https) {
		// These params reach both the client and the TLS factory below, which reads the connection
		// and read timeouts back out of them when it connects.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		// Turns off Nagle's algorithm so small request packets go out at once instead of waiting
		// to be coalesced.
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		// A URL whose scheme is not registered here has no socket factory, so an https request on
		// a client created with false cannot connect.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		if (https) {
			registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		}

		// Each call gets its own pooling connection manager, so clients from separate calls share
		// no pooled connections.
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry), params);
		// 请求未发出时可重试；已发出的非幂等请求(POST)不重试
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(RETRY_COUNT, false));
		return client;
	}

	/**
	 * 系统默认SSLSocketFactory上的TLS连接，校验证书与主机名
	 */
	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		/**
		 * Returns an unconnected plain socket; TLS is layered on only after connectSocket has
		 * connected it.
		 */
		@Override
		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpParams params) throws IOException {
			Socket plain = sock != null ? sock : createSocket(params);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			// With params from create this is 10000 ms; per java.net.Socket a timeout of 0 would
			// wait indefinitely.
			plain.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			// Set on the plain socket before TLS is layered on, so reads through the wrapping TLS
			// socket are bounded by the same 15000 ms.
			plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// The name from HttpHost is the one the request targets, used for the TLS server name
			// and the hostname check; getHostString gives the name or literal without a reverse
			// DNS lookup.
			String host = remoteAddress instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
					: remoteAddress.getHostString();
			return createLayeredSocket(plain, host, remoteAddress.getPort(), params);
		}

		@Override
		public boolean isSecure(Socket sock) {
			// Only a TLS socket counts as secure, so a plain socket handed in here reports false.
			return sock instanceof SSLSocket;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
			// autoClose true: closing the TLS socket also closes the plain socket underneath it.
			SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			// With HTTPS identification the handshake also matches the certificate against target,
			// not just the trust chain.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// An explicit handshake makes certificate or hostname failures surface as an
			// IOException from connectSocket rather than on the first write.
			ssl.startHandshake();
			return ssl;
		}
	}
}
