/*
 * Sends GET, POST and download requests through Apache HttpClient and wraps each response in
 * HttpResult. Every request goes through execute, which builds a client per call, retries failures
 * as that client's retry handler allows, and returns null when no response was obtained. The
 * public methods also return null on any exception. The returned HttpResult holds the request, the
 * client and the body stream, so callers read it with getString or getInputStream and close it to
 * release the connection; getMsgByEorroCode turns an error status into a log message.
 */
package com.obtatec.ad.sdkbase.core.net.http;

import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class HttpHelper {

	public static HttpResult get(String url) {
		return get(url, null);
	}

	public static HttpResult get(String url, HashMap<String, String> headers) {
		try {
			HttpGet get = new HttpGet(url.trim());
			// The stored User-Agent is set first, so a caller header with the same name replaces
			// it, because setHeader overwrites.
			get.setHeader("User-Agent", UIUtils.getSp().getString(Config.UA_KEY, ""));
			if (headers != null && headers.size() != 0) {
				Set<String> keys = headers.keySet();
				for (String key : keys) {
					get.setHeader(key, headers.get(key));
				}
			}
			return execute(url, get);
		} catch (Exception ex) {

			ex.printStackTrace();
			return null;
		}
	}

	public static HttpResult post(String url, byte[] content) {
		return post(url, content, null);
	}

	/**
	 * Unlike get, this sends no User-Agent, and a null or empty content array leaves the request
	 * without an entity.
	 */
	public static HttpResult post(String url, byte[] content, HashMap<String, String> headers) {
		try {
			HttpPost post = new HttpPost(url.trim());
			if (headers != null && headers.size() != 0) {
				Set<String> keys = headers.keySet();
				for (String key : keys) {
					post.setHeader(key, headers.get(key));
				}
			}
			if (content != null && content.length != 0) {
				post.setEntity(new ByteArrayEntity(content));
			}
			return execute(url, post);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static HttpResult download(String url) {
		return download(url, 0);
	}

	/**
	 * Requests from byte offset range onward and follows 301 and 302 by recursion, closing each
	 * redirect response before the next request; a redirect without a Location is returned as is.
	 */
	public static HttpResult download(String url, long range) {
		try {
			HttpGet get = new HttpGet(url.trim());
			// Identity encoding asks the server not to compress, so the Range offsets and the
			// content length refer to the raw bytes.
			get.setHeader("Accept-Encoding", "identity");
			String ua = UIUtils.getSp().getString(Config.UA_KEY, "");
			if (!TextUtils.isEmpty(ua)) {
				get.addHeader("User-Agent",
						UIUtils.getSp().getString(Config.UA_KEY, ""));
			}
			if (range > 0) {
				// For example, range 1024 gives "bytes=1024-", which asks for everything from byte
				// 1024 to the end; a range of zero or less sends no Range header.
				get.addHeader("Range", "bytes=" + range + "-");
			}

			HttpResult result = execute(url, get);
			if (result == null) {
				return result;
			}

			int code = result.getCode();
			if (code == HttpStatus.SC_MOVED_PERMANENTLY || code == HttpStatus.SC_MOVED_TEMPORARILY) {
				url = result.getLocation();
				if (TextUtils.isEmpty(url)) {
					return result;
				} else {
					result.close();
					return download(url, range);
				}
			} else {
				return result;
			}
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 方法描述：通过客户端实例请求指定的HttpRequestBase对象，并返回结果对象
	 * 
	 * @param HttpRequestBase
	 *            httpRequestBase HttpRequestBase 对象
	 * @return HttpResult 自定义返回结果对象
	 */
	private static HttpResult execute(String url, HttpRequestBase httpRequestBase) {
		// Only this case-sensitive prefix check decides the flag passed to
		// HttpClientFactory.create.
		boolean isHttps = url.startsWith("https://");
		AbstractHttpClient httpClient = HttpClientFactory.create(isHttps);
		HttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		HttpRequestRetryHandler reqRetryHandler = httpClient.getHttpRequestRetryHandler();

		int retryCount = 0;
		boolean retry = true;
		while (retry) {
			try {

				// 通过客户端请求指定的请求对象并返回结果对象，
				HttpResponse httpResponse = httpClient.execute(httpRequestBase, httpContext);
				// 如果服务端没有任何响应
				if (httpResponse == null) {
					continue;
				}
				return new HttpResult(httpResponse, httpClient, httpRequestBase);
			} catch (Exception e) {
				e.printStackTrace();
				// 如果异常,就要判断是否需要进行重试
				IOException ex = new IOException(e.getMessage());
				retryCount++;
				retry = reqRetryHandler.retryRequest(ex, retryCount, httpContext);
			}
		}
		// Reached only after the retry handler declines, so callers get null instead of an
		// exception.
		return null;
	}

	/**
	 * 方法描述：HTTP状态码是3xx的时候对应的描述信息
	 */
	private static final String[] sHttpCode3XXs = {
			"多选项", // 300
			"永久移动", // 301
			"临时移动", // 302
			"参见其他", // 303
			"未改动", // 304
			"使用代理", // 305
			"", // 306
			"暂时重定向" // 307
	};

	/**
	 * 方法描述：HTTP状态码是4xx的时候对应的描述信息
	 */
	private static final String[] sHttpCode4XXs = {
			"错误请求", // 400
			"未授权", // 401
			"要求付费", // 402
			"禁止", // 403
			"未找到", // 404
			"不允许的方法", // 405
			"不被采纳", // 406
			"要求代理授权", // 407
			"请求超时", // 408
			"冲突", // 409
			"过期的", // 410
			"要求的长度", // 411
			"前提不成立", // 412
			"请求实例太大", // 413
			"请求URI太大", // 414
			"不支持的媒体类型", // 415
			"无法满足的请求范围", // 416
			"失败的预期" // 417
	};

	/**
	 * 方法描述：HTTP状态码是5xx的时候对应的描述信息
	 */
	private static final String[] sHttpCode5XXs = {
			"内部服务器错误", // 500
			"未被使用", // 501
			"网关错误", // 502
			"不可用的服务", // 503
			"网关超时", // 504
			"HTTP版本未被支持", // 505
	};

	/**
	 * 类名称：HttpResult 类描述：封装了HTTP请求返回结果的数据类型
	 */
	public static class HttpResult {
		/**
		 * The response, request and client are kept so close can abort the request and prune the
		 * client's connections; mIn and mStr cache the body once it is read.
		 */
		private HttpResponse mResponse;
		private HttpRequestBase mRequestBase;
		private HttpClient mHttpClient;
		private InputStream mIn;
		private String mStr;

		public HttpResponse getHttpResponse() {
			return mResponse;
		}

		/**
		 * 方法描述：构造方法
		 * 
		 * @param HttpResponse
		 *            response HTTP响应结果
		 * @param HttpClient
		 *            client HTTP请求使用到的客户端实例
		 * @param HttpRequestBase
		 *            request HTTP请求对象
		 */
		public HttpResult(HttpResponse response, HttpClient client, HttpRequestBase request) {
			mResponse = response;
			mHttpClient = client;
			mRequestBase = request;
		}

		/**
		 * 方法描述：返回HTTP的Location头数据，一般为302返回使用
		 * 
		 * @return Location头数据。没有则返回null
		 */
		public String getLocation() {
			Header locationHeader = mResponse.getFirstHeader("Location");
			if (locationHeader != null) {
				return locationHeader.getValue();
			} else {
				return null;
			}
		}

		/**
		 * 方法描述：返回HTTP的响应状态码
		 * 
		 * @return int HTTP响应状态码
		 */
		public int getCode() {
			StatusLine statusLine = mResponse.getStatusLine();
			return statusLine.getStatusCode();
		}

		/**
		 * 方法描述：以字符串返回HTTP服务器响应. 返回响应内容. 注意，获取的内容以UTF8为默认编码转码。若内容非UTF8编码，则调用时请注意。
		 * 
		 * @return String content.
		 */
		public String getString() {
			// Returns the cached text when it is non-empty. Otherwise it reads the whole body in
			// 4096-byte chunks, decodes it as UTF-8 and closes the result, so the first call
			// consumes the stream. A response of 400 or above has no stream and yields null.
			if (!TextUtils.isEmpty(mStr)) {
				return mStr;
			}

			InputStream in = getInputStream();
			if (in != null) {
				ByteArrayOutputStream out = null;
				try {
					out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					byte[] response = out.toByteArray();

					// 对内容进行UTF8转码
					mStr = new String(response, "utf-8");
				} catch (Exception e) {
					AdLogUtils.w(e);
				} finally {
					AdFileUtils.close(out);
					close();
				}
			}

			return mStr;
		}

		public long getLenth() {
			long lenth = 0;

			int code = getCode();
			// Error responses report 0; otherwise this is the entity's declared length, which
			// HttpEntity gives as negative when it is unknown.
			if (code >= 400) {
				return lenth;
			}

			HttpEntity entity = mResponse.getEntity();
			lenth = entity.getContentLength();
			return lenth;
		}

		/**
		 * 方法描述：以字节流的形式返回HTTP服务器响应
		 * 
		 * @return InputStream content.
		 */
		public InputStream getInputStream() {
			// The stream is fetched from the entity once and cached, so getString and direct
			// callers share it; codes of 400 and up return null without touching the entity, and a
			// failing getContent also leaves null.
			if (mIn != null) {
				return mIn;
			}

			int code = getCode();
			if (code >= 400) {
				return null;
			}
			HttpEntity entity = mResponse.getEntity();
			try {
				mIn = entity.getContent();
			} catch (Exception e) {
				AdLogUtils.w(e);
			}

			return mIn;
		}

		/**
		 * 方法描述：释放资源 注意，若调用getString返回的是非UTF8编码，需要在不进行链接重用后手动调用此方法释放资源。
		 */
		public void close() {
			if (mRequestBase != null) {
				// Aborting first ends any exchange still in progress before the stream is closed;
				// then the client's expired connections are closed.
				mRequestBase.abort();
			}
			AdFileUtils.close(mIn);
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().closeExpiredConnections();
			}
		}

		// 根据错误码获取相应的出错描述
		public static String getMsgByEorroCode(int statusCode) {
			// Codes below 300 give an empty message. For 404 the result is CLIENT_WRONG, then 404,
			// "----->" and entry 4 of the 4xx table; codes past a table's end, such as 418, keep
			// only the prefix and the number.
			String resultMsg = "";

			if (300 <= statusCode && statusCode < 400) {
				resultMsg = StringConstant.REDIRECT + statusCode;

				int tempCode = statusCode - 300;
				if (tempCode < sHttpCode3XXs.length) {
					resultMsg += "----->" + sHttpCode3XXs[tempCode];
				}
			} else

			if (400 <= statusCode && statusCode < 500) {
				resultMsg = StringConstant.CLIENT_WRONG + statusCode;

				int tempCode = statusCode - 400;
				if (tempCode < sHttpCode4XXs.length) {
					resultMsg += "----->" + sHttpCode4XXs[tempCode];
				}
			} else if (500 <= statusCode) {
				resultMsg = StringConstant.SERVER_WRONG + statusCode;

				int tempCode = statusCode - 500;
				if (tempCode < sHttpCode5XXs.length) {
					resultMsg += "----->" + sHttpCode5XXs[tempCode];
				}
			}

			return resultMsg;
		}
	}

	/**
	 * 如果服务器或url有中文的话，需要对中文以及一些包含的特殊字符进行转码，值转码；
	 * <p>
	 * 其中注意URLEncode.encode和URLDecode.decode配对使用；此处开起其中有必要对url进行encode，否则 可能会无法定位；
	 * 参数的value是需要进行转码的。 比如:/si_api/api/2.0/getadvert/hd/120/320/200/?reqjson=key1=value10&key2=***
	 */
	public static String getEncodeValue(String value) throws UnsupportedEncodingException {
		// Encodes one parameter value, not a whole URL; URLEncoder turns spaces into '+' and
		// non-ASCII characters into UTF-8 percent escapes.
		return URLEncoder.encode(value, "utf-8");
	}
}
