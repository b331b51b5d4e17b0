/*
 * Sends a request for the SDK, first as a MiLink transfer when the URL maps to a MiLink command
 * and the static MiLinkManager.needOnlyUseHttp flag allows it, and otherwise or as a fallback over
 * HttpURLConnection. sendRequest checks connectivity and hands off to executeRequest, which picks
 * the channel and then uses openConnection and applyRequestSettings to build the HTTP connection.
 * Failures return null, and many of them leave a code in the static lastErrorCode, which each
 * sendRequest call resets so that it reflects only the latest call. testMilinkNetworkStatus is a
 * separate probe that times one fetch and reports the elapsed time.
 */
package cn.com.evteria.basetool.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.com.evteria.basetool.log.Logger;
import cn.com.evteria.basetool.utils.Pair;
import cn.com.evteria.basetool.utils.SystemConfig;

import com.mi.milink.sdk.aidl.PacketData;
import com.xiaomi.gamecenter.sdk.milink.MiLinkCommand;
import com.xiaomi.gamecenter.sdk.milink.MiLinkManager;
import com.xiaomi.gamecenter.sdk.utils.ReporterUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.xiaomi.gamecenter.milink.msg.HttpTransfer;

public final class HttpUtils {
	/**
	 * Holds the result of the latest request: -1 when nothing was recorded, 59 or 60 from the
	 * connectivity checks, 55 to 58 from executeRequest's connection and exception paths, or the
	 * HTTP status when it is not 200. It is static, so all callers share it.
	 */
	public static int lastErrorCode = -1;

	public static QHttpResponse sendRequest(Context context,QHttpRequest request) {
		lastErrorCode = -1;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives code 59 and an active but unconnected one gives 60; in both
		// cases executeRequest is never reached.
		if (manager.getActiveNetworkInfo() == null) {
			lastErrorCode = 59;
			return null;
		}
		if (!manager.getActiveNetworkInfo().isConnected()) {
			lastErrorCode = 60;
			return null;
		}
		QHttpResponse httpResponse = executeRequest(context,request);
		if (httpResponse == null)
			SystemConfig.e(context);
		// A MiLink reply with a non-200 code comes back as a response object, and this check turns
		// it into null; lastErrorCode then stays at the -1 set above.
		if (httpResponse == null || httpResponse.c != 200)
			return null;
		return httpResponse;
	}

    /**
     * 打开http连接，需要时改写url或走代理
     * @param context
     * @param request
     * @return connection
     */
	private static HttpURLConnection openConnection(Context context,
			QHttpRequest request, boolean useOhost, boolean useProxy) {
		// executeRequest passes SystemConfig.a as useOhost and "active network is not Wi-Fi" as
		// useProxy. Returns null if the URL could not be opened; a failure after opening returns a
		// partly set-up connection.
		HttpURLConnection conn = null;
		String originUrl = request.a;
		try {
			// The https test keeps secure URLs on their own host, since the rewrite below always
			// builds an http URL.
			if (useProxy && !request.a.startsWith("https")) {
				if ((SystemConfig.c(context) || SystemConfig.d(context)) && useOhost) {
					// 格式化下载的url
					String host = "10.0.0.172";
					// A URL that already contains the gateway host is left unchanged, so a request
					// whose URL was rewritten by an earlier call is not prefixed twice.
					if (request.a.indexOf("http://" + host) < 0) {
						StringBuffer requestUrlBuffer = new StringBuffer();
						requestUrlBuffer.append("http://" + host);
						URI orignUri = URI.create(request.a);
						if (orignUri.getPort() != -1)
							requestUrlBuffer.append(":" + orignUri.getPort());
						// Only the port, raw path and raw query survive, and the scheme, host and
						// fragment are dropped. For example, port 8080, path /p and query q=1 give
						// the gateway host followed by :8080/p?q=1; with no explicit port, getPort
						// returns -1 and no port is added.
						requestUrlBuffer.append(orignUri.getRawPath());
						if (orignUri.getRawQuery() != null)
							requestUrlBuffer.append('?').append(
									orignUri.getRawQuery());
						// The URL is overwritten in place, so the caller's request object keeps
						// the rewritten URL afterwards, while originUrl keeps the old one.
						request.a = requestUrlBuffer.toString();
					}
				}
			}
			Proxy httpProxy = null;
			if (useProxy && SystemConfig.b(context)) {
				InetSocketAddress socketAddress = new InetSocketAddress(
						"10.0.0.200", 80);
				httpProxy = new Proxy(Proxy.Type.HTTP, socketAddress);
			}
			// A non-empty request.b selects POST and is written as the body; null or empty selects
			// GET.
			if (request.b != null && request.b.length > 0) {
				if (httpProxy == null) {
					conn = (HttpURLConnection) new URL(request.a)
							.openConnection();
				} else {
					conn = (HttpURLConnection) new URL(request.a)
							.openConnection(httpProxy);
				}
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", request.e);
				conn.setRequestProperty("Content-Encoding", "");
				// Fixed-length streaming and all headers, via applyRequestSettings, must be set
				// before getOutputStream, because that call connects and later changes throw
				// IllegalStateException.
				conn.setFixedLengthStreamingMode(request.b.length);
				conn.setDoOutput(true);
				applyRequestSettings(useOhost, originUrl, request, conn);
				BufferedOutputStream outputStream = new BufferedOutputStream(
						conn.getOutputStream());
				outputStream.write(request.b);
				outputStream.flush();
				// Closing this stream only ends the body; executeRequest later reads the response
				// through the same connection.
				outputStream.close();
			} else {
				if (httpProxy == null) {
					conn = (HttpURLConnection) new URL(request.a)
							.openConnection();
				} else {
					conn = (HttpURLConnection) new URL(request.a)
							.openConnection(httpProxy);
				}
				// The GET connection is left unconnected here, and executeRequest calls connect
				// itself.
				conn.setRequestMethod("GET");
				applyRequestSettings(useOhost, originUrl, request, conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(Log.getStackTraceString(e));
		}
		return conn;
	}

	// 测试MiLink网络状态并上报结果
	static void testMilinkNetworkStatus(String url) {
		// status is 1 when the body contains the marker text, 2 when it does not, and 3 after any
		// Throwable; it is only logged, while the report carries useTime.
		int status = 1;
		Log.e("SDK-HttpUtils", "begin test milink network status");
		long startTime = System.currentTimeMillis();
		// useTime keeps this large value unless the fetch completes, so a failed probe is reported
		// with it instead of an elapsed time.
		long useTime = 100000000L;
		BufferedReader reader = null;
		HttpURLConnection connection = null;
		try {
			long requestTime = System.currentTimeMillis();
			// The timestamp query parameter, together with the no-cache header and the disabled
			// caches, makes each probe fetch fresh content.
			connection = (HttpURLConnection) new URL("http://status.example/t.html?time="
					+ requestTime).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			connection.addRequestProperty("Cache-Control", "no-cache");
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setDoInput(true);
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			Log.e("SDK-HttpUtils", "isInternetAvailable result=" + builder.toString());
			if (!builder.toString().contains("milink.test")) {
				status = 2;
			}
			// Elapsed time counts from startTime, so it covers connecting and reading the whole
			// body; it is set for status 2 as well as for status 1.
			useTime = System.currentTimeMillis() - startTime;
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e("SDK-HttpUtils", "isInternetAvailable error");
			status = 3;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.e("SDK-HttpUtils", "test milink network status:" + status);
		ReporterUtils.getInstance().reportMilink(useTime, 7514, url);
	}

	private static void applyRequestSettings(boolean useOhost, String originUrl,
			QHttpRequest request, HttpURLConnection conn) {
		// X-Online-Host names the host of the URL as it was before any gateway rewrite. It is set
		// before the caller's pairs, so a pair with that name replaces it.
		// "Connection: close" is set last and always overrides the pairs.
		conn.setConnectTimeout(15000);
		// The connect timeout is fixed at 15 seconds; the read timeout comes from request.d(), in
		// milliseconds.
		conn.setReadTimeout(request.d());

		if (useOhost)
			conn.setRequestProperty("X-Online-Host",
					URI.create(originUrl).getHost());
		if (request.c != null) {
			for (Pair<String, String> pair : request.c)
				conn.setRequestProperty(
						pair.getKey(), pair.getValue());
		}
		conn.setRequestProperty("Connection", "close");
	}

	private static QHttpResponse executeRequest(Context context,
			QHttpRequest request) {
		HttpURLConnection connection = null;
		QHttpResponse response = null;
		InputStream inputStream = null;
		// useOhost is read once and passed to both openConnection and applyRequestSettings, so
		// both see the same value for this request.
		boolean useOhost = SystemConfig.a(context);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Unlike the check in sendRequest, this early return sets no lastErrorCode.
		if (networkInfo == null) {
			return null;
		}
		// The MiLink path and the HTTP path both fill this one response object.
		response = new QHttpResponse();
		// 如果milink下载网络请求出错，则使用http下载
		boolean hasRequestMilink = false;
		String requestUrl = request.a;
		if (Logger.a) {
			Logger.d("HttpUtils reuqest only use http:"
					+ MiLinkManager.needOnlyUseHttp);
		}
		if (!TextUtils.isEmpty(MiLinkCommand.a(requestUrl))) {
			ReporterUtils.getInstance().reportMilink(0, 7541, requestUrl);
		}
		// MiLink is skipped only when needOnlyUseHttp is set and request.h is true. Requests with
		// h false still try MiLink, because below, h decides whether the HTTP fallback may run at
		// all.
		if (!MiLinkManager.needOnlyUseHttp || !request.h) {
			long httpStartTime;
			long httpEndTime;
			try {
				// 只有对应MiLink命令的url才走MiLink转发
				if (!TextUtils.isEmpty(MiLinkCommand.a(requestUrl))) {
					ReporterUtils.getInstance().reportMilink(0, 7538,
							requestUrl);
					// The flag is set before the transfer, so an IOException thrown during it
					// still leads to the fallback decision below.
					hasRequestMilink = true;
					Logger.e("HttpUtils Transfer requestUrl:" + requestUrl);
					// 已经登录MiLink
					if (MiLinkManager.getInstance().isMilinkLogined()) {
						httpStartTime = System.currentTimeMillis();
						PacketData response_data = MiLinkManager.getInstance()
								.sendSyncHttpTransfer(requestUrl, request, false);
						httpEndTime = System.currentTimeMillis();
						// networkType only decides whether a log line is written.
						int networkType = SystemConfig.e(context) ? 1 : 2;
						long useTime = httpEndTime - httpStartTime;
						if (networkType == 2) {
							Log.e("SDK-HttpUtils", "network status unavailable!");
						}
						if (response_data != null) {
							int busCode = response_data.getBusiCode();
							int mnsCode = response_data.getMnsCode();
							// These three business codes skip parsing and leave hasRequestMilink
							// true, so control falls through to the fallback decision.
							if (busCode == 515 || busCode == 519
									|| busCode == 520) {
								Logger.d("transfer busCode:" + busCode
										+ ",mnsCode:" + mnsCode);

								Logger.e("HttpUtils transfer busCode:" + busCode
										+ ",mnsCode:" + mnsCode);
								ReporterUtils
										.getInstance()
										.reportMilink(
												0,
												7534,
												requestUrl
														+ " busCode:"
														+ busCode
														+ ",mnsCode:"
														+ mnsCode);
							} else {
								HttpTransfer.ResponseInfo response_parse = HttpTransfer.ResponseInfo
										.parseFrom(response_data.getData());
								// A parsed reply returns at once, whatever its code. Body bytes
								// are copied only for 200, so for any other code response.a stays
								// unset and sendRequest discards the response.
								if (response_parse != null) {
									int responseCode = response_parse.getCode();
									response.c = responseCode;
									Logger.e("HttpUtils transfer response code:" + responseCode
											+ ",busCode:" + busCode
											+ ",mnsCode:" + mnsCode);
									if (responseCode == 200) {
										if (Logger.a) {
											Logger.c("milink_ret.url====",
													requestUrl);
											Logger.c("milink_ret.data====",
													response_parse.getBody());
										}
										response.a = response_parse
												.getBodyBytes().toByteArray();
									} else {
										Log.e("SDK-HttpUtils",
												"milink responseCode:"
														+ responseCode);
										ReporterUtils
												.getInstance()
												.reportMilink(
														useTime,
														7511,
														requestUrl);
									}
									return response;
								} else {
									Logger.d("transfer busCode:" + busCode
											+ ",mnsCode:" + mnsCode);
									Logger.e("HttpUtils transfer busCode:" + busCode
											+ ",mnsCode:" + mnsCode);
									ReporterUtils
											.getInstance()
											.reportMilink(
													useTime,
													7500,
													requestUrl
															+ " busCode:"
															+ busCode
															+ ",mnsCode:"
															+ mnsCode);
									ReporterUtils
											.getInstance()
											.reportMilink(
													useTime,
													7534,
													requestUrl
															+ " busCode:"
															+ busCode
															+ ",mnsCode:"
															+ mnsCode);
									// An unparseable reply starts a background MiLinkRetryThread
									// and then moves on to the fallback decision without waiting
									// for it.
									MiLinkRetryThread thread = new MiLinkRetryThread(requestUrl);
									thread.start();
									hasRequestMilink = true;
								}
							}
						} else {
							Logger.e("HttpUtils transfer packetData is null");
							hasRequestMilink = true;
						}
					} else {
						// MiLink未登录，初始化通道
						MiLinkManager.getInstance().miLinkChannelClient
								.initUseChannelMode();
						hasRequestMilink = true;
					}
				} else {
					// URLs without a MiLink command also initialise the channel, but
					// hasRequestMilink stays false, so they go straight to HTTP with no fallback
					// reporting.
					MiLinkManager.getInstance().miLinkChannelClient
							.initUseChannelMode();
					Logger.e("HttpUtils requestUrl:" + requestUrl);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Code 56 stays set even if the HTTP fallback then succeeds, because the HTTP path
				// never resets lastErrorCode on success.
				lastErrorCode = 56;
				Logger.e(android.util.Log.getStackTraceString(e));
			}
			if (hasRequestMilink) {
				// This global flag is not cleared in this class, so later requests with h true
				// skip MiLink entirely.
				MiLinkManager.needOnlyUseHttp = true;
				boolean isUseHttpRequest = request.h;
				Logger.d("Milink Transfer need http request:"+isUseHttpRequest);
				Logger.e("HttpUtils Transfer need http request:"+isUseHttpRequest);
				ReporterUtils.getInstance().reportMilink(0, 7529, request.a);
				if (isUseHttpRequest) {
					ReporterUtils.getInstance().reportMilink(0, 7540, request.a);
					Logger.e(">>>>>MILINK TRANSFER REQUEST ERROR, USE HTTP REQUEST<<<<<");
				} else {
					Logger.e(">>>>>MILINK TRANSFER REQUEST ERROR, NOT USE HTTP REQUEST<<<<<");
					return null;
				}
			}
		} else {
			Logger.e("HttpUtils requestUrl:" + requestUrl);
		}
		// 使用http下载的网络请求
		boolean useProxy = networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
		try {
			connection = openConnection(context, request, useOhost, useProxy);
			if (connection == null) {
				lastErrorCode = 58;
				return null;
			}
			// ProtocolException is a subclass of IOException, so its catch must stay first to keep
			// code 55 apart from 56.
			connection.connect(); // connect
		} catch (ProtocolException protocolException) {
			lastErrorCode = 55;
			protocolException.printStackTrace();
			Logger.e(android.util.Log.getStackTraceString(protocolException));
			return null;
		} catch (IOException ioException) {
			lastErrorCode = 56;
			ioException.printStackTrace();
			Logger.e(android.util.Log.getStackTraceString(ioException));
			return null;
		} catch (Exception e) {
			lastErrorCode = 57;
			e.printStackTrace();
			Logger.e(request.a + "\n"
					+ android.util.Log.getStackTraceString(e));
			return null;
		}
		try {
			int responseCode = connection.getResponseCode();
			// Any status other than 200, including a redirect that HttpURLConnection did not
			// follow, becomes the error code and ends in null.
			if (responseCode != 200) {
				lastErrorCode = connection.getResponseCode();
				Logger.e("HttpUtils response code:" + lastErrorCode);
				// For 400 and 403, the body is drained and the header values are gathered before
				// the method returns null like any other non-200 status.
				if (lastErrorCode == 403 || lastErrorCode == 400) {
					try {
						StringBuilder builder = new StringBuilder();
						if (connection != null) {
							if (connection.getContent() != null) {
								String content = "";
								String line = "";
								inputStream = connection.getInputStream();
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

								while ((line = reader.readLine()) != null) {
									content = content + line + "\n";
								}
								reader.close();
							}
							Map<String, List<String>> messageMap = connection
									.getHeaderFields();
							if (messageMap != null && messageMap.size() > 0) {
								for (Map.Entry<String, List<String>> entry : messageMap
										.entrySet()) {
									builder.append(entry.getValue().toString());
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				}
				Logger.d("Http Response Code:" + responseCode);
				Logger.e("HttpUtils http Response Code:" + responseCode);
				return null;
			}
			Logger.e("HttpUtils http Response Code:" + responseCode);
			response.c = connection.getResponseCode();
			String content;
			try {
				content = "";
				String line = "";
				inputStream = connection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				// readLine strips line terminators and each line gets a "\n" back, so a body of
				// "ok" becomes the 3 bytes "ok\n" and CRLF endings become LF; decoding and
				// getBytes both use the platform default charset.
				while ((line = bufferedReader.readLine()) != null) {
					content = content + line + "\n";
				}
				bufferedReader.close();
				response.a = content.getBytes();
			} catch (IOException readException) {
				// A read failure returns null even though response.c was already set to 200.
				lastErrorCode = 56;
				readException.printStackTrace();
				return null;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}

			// This report is sent only when the HTTP success followed a failed MiLink attempt.
			if (hasRequestMilink) {
				ReporterUtils.getInstance().reportMilink(0, 7539, requestUrl);
			}
		} catch (Exception exception) {
			lastErrorCode = 57;
			exception.printStackTrace();
			Logger.e(request.a + "\n"
					+ android.util.Log.getStackTraceString(exception));
			return null;
		}
		return response;
	}
}
