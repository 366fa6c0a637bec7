package com.privaria.sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privaria.sso.bean.TblClientApplicationRole;
import com.privaria.sso.bean.TblUser;
import com.privaria.sso.util.SSOToClientUserConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs SSOFilter in Jetty against the stand-in SSO server (stubs/SSOServer.java) on port 9091. */
public class SSOFilterTest {

	static final String DATA = "stubs/sso-server-data.txt";
	static final long TOKEN_LIFETIME_SECONDS = 2;
	static Process ssoServer;
	Server jetty;
	String base;
	final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.ALWAYS).build();

	public static class Converter implements SSOToClientUserConverter {
		@Override
		public Object convert(HttpServletRequest req, TblUser user) {
			return user.getTblUserDetails().getFirstName() + " of " + user.getTblFranchiseeDetails().getFranchiseeName();
		}
	}

	/** Prints what the session holds and what SSOFilter's look-ups return. */
	public static class PageServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			if (req.getParameter("dropRefreshToken") != null) { // as when the SSO server issues no refresh token
				req.getSession().removeAttribute("_sso_refresh_token");
			}
			TblUser user = (TblUser) req.getSession().getAttribute("_sso_user");
			resp.getWriter().println("user=" + (user == null ? null : user.getUsername()) + " app=" + req.getSession().getAttribute("appUser"));
			try {
				if (req.getParameter("username") != null) {
					resp.getWriter().println("lookup=" + SSOFilter.getUserByUsername(req.getParameter("username"), req, resp));
				}
				if (req.getParameter("clientCd") != null) {
					List<TblClientApplicationRole> roles = SSOFilter.getApplicationRoleList(req, resp, req.getParameter("clientCd"), false);
					if (roles == null) {
						resp.getWriter().println("roles=null");
						return;
					}
					for (TblClientApplicationRole role : roles) {
						resp.getWriter().println("role=" + role.getRoleCd() + " " + role.getRoleName());
					}
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	@BeforeClass
	public static void startSSOServer() throws Exception {
		startSSOServer(DATA);
	}

	@AfterClass
	public static void stopSSOServer() throws Exception {
		ssoServer.destroy();
		ssoServer.waitFor();
	}

	static void startSSOServer(String data) throws Exception {
		ssoServer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/SSOServer.java",
				"9091", String.valueOf(TOKEN_LIFETIME_SECONDS), data).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(ssoServer.getInputStream()));
		String line;
		do {
			line = out.readLine();
			assertNotNull("The stand-in SSO server did not start", line);
		} while (!line.startsWith("Stand-in SSO server on"));
	}

	@Before
	public void startJetty() throws Exception {
		startJetty("true");
	}

	void startJetty(String isEnabled) throws Exception {
		jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(SSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("isEnabled", isEnabled);
		filter.setInitParameter("excludeUrls", "/public/*");
		context.addServlet(PageServlet.class, "/");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + jetty.getURI().getPort();
	}

	@After
	public void stopJetty() throws Exception {
		jetty.stop();
	}

	HttpResponse<String> get(String url) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Opens a page, which sends the browser to the SSO server's form, and signs in there. */
	HttpResponse<String> signIn(String path, String username) throws Exception {
		HttpResponse<String> form = get(base + path);
		assertTrue(form.body(), form.uri().toString().startsWith("http://127.0.0.1:9091/oauth/authorize?") && form.body().contains("<form"));
		return get(form.uri() + "&username=" + username);
	}

	@Test
	public void signInPutsTheSSOUserAndTheConvertedUserInTheSession() throws Exception {
		HttpResponse<String> page = signIn("/page?x=1", "jdelacruz");
		assertEquals(200, page.statusCode());
		assertTrue(page.uri().toString().startsWith(base + "/page?x=1&code="));
		assertEquals("user=jdelacruz app=Juan of Manila Franchise", page.body().trim());
	}

	@Test
	public void staysSignedInAndRenewsARefusedAccessToken() throws Exception {
		signIn("/page", "msantos");
		assertEquals("user=msantos app=Maria of Cebu Franchise", get(base + "/page").body().trim());
		Thread.sleep(TOKEN_LIFETIME_SECONDS * 1000 + 500);
		HttpResponse<String> page = get(base + "/page");
		assertEquals(base + "/page", page.uri().toString());
		assertEquals("user=msantos app=Maria of Cebu Franchise", page.body().trim());
		// With no refresh token, a refused access token gives no user or roles, and the page asks to sign in again
		get(base + "/page?dropRefreshToken=1");
		Thread.sleep(TOKEN_LIFETIME_SECONDS * 1000 + 500);
		assertEquals("user=msantos app=Maria of Cebu Franchise\nlookup=null\nroles=null",
				get(base + "/public/page?username=jdelacruz&clientCd=").body().trim());
		assertTrue(get(base + "/page").body().contains("<form"));
	}

	@Test
	public void stateMismatchRedirectsWithoutStateSidAndCodeAndARefusedCodeFails() throws Exception {
		HttpClient noRedirects = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpResponse<String> resp = noRedirects.send(HttpRequest.newBuilder(URI.create(base + "/page?code=c&x=1&state=forged&sid=s")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(302, resp.statusCode());
		assertEquals(base + "/page?x=1", resp.headers().firstValue("Location").get());
		String state = get(base + "/page").uri().toString().replaceAll(".*[?&]state=([^&]*).*", "$1");
		assertEquals(500, get(base + "/page?code=unknown&state=" + state).statusCode());
	}

	@Test
	public void idTokenThatFailsACheckIsRefused() throws Exception {
		String data = new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String otherKey = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		String[] badData = {data.replace("issuer|127.0.0.1", "issuer|elsewhere"),
				data.replace("|localhost|127.0.0.1|", "|elsewhere|elsewhere|"),
				data.replaceAll("(?s)-----BEGIN.*", otherKey)};
		try {
			for (String bad : badData) {
				stopSSOServer();
				Path file = Files.createTempFile("sso-server-data", ".txt");
				Files.write(file, bad.getBytes("UTF-8"));
				startSSOServer(file.toString());
				assertEquals(401, signIn("/page", "jdelacruz").statusCode());
			}
		} finally {
			stopSSOServer();
			startSSOServer(DATA);
		}
	}

	@Test
	public void excludedUrlsAndADisabledFilterPassThrough() throws Exception {
		assertEquals("user=null app=null", get(base + "/public/readme.txt").body().trim());
		stopJetty();
		startJetty("false");
		assertEquals("user=null app=null", get(base + "/page").body().trim());
	}

	@Test
	public void settingsOverrideTheDefaults() {
		assertEquals("EXAMPLE", SSOFilter.getClientCode());
		assertEquals("127.0.0.1", SSOFilter.getSSOIPAddress());
		assertEquals("http://127.0.0.1:9090/logout", SSOFilter.getLogoutURL());
	}

	@Test
	public void looksUpAUserByUsername() throws Exception {
		signIn("/page", "jdelacruz");
		assertTrue(get(base + "/page?username=msantos").body().contains("lookup=Maria of Cebu Franchise"));
		assertTrue(get(base + "/page?username=nobody").body().contains("lookup=null"));
	}

	@Test
	public void listsAClientApplicationsRoles() throws Exception {
		signIn("/page", "jdelacruz");
		assertTrue(get(base + "/page?clientCd=").body().contains("role=ADMIN Administrator\nrole=CLERK Clerk"));
		assertTrue(get(base + "/page?clientCd=PAYROLL").body().endsWith("role=PAYMASTER Paymaster\n"));
	}
}
