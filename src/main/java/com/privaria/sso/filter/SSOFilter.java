/*
 * Servlet filter that requires each request, except excluded paths, to carry a user authenticated
 * with an SSO server through an OAuth2 authorization-code flow. init loads required default and
 * optional override properties from the classpath, plus an optional user converter, into static
 * state shared by every instance. doFilter takes one of three paths: it redirects to the
 * authorization URL, or exchanges a returned code for tokens and validates the ID token, or reuses
 * the session's access token. In each case that does not redirect, it then fetches the profile,
 * stores the user in the session and continues the chain. Tokens, state and user are kept in
 * session attributes prefixed "_sso_", and the public static lookups reuse them with one
 * refresh-and-retry on a non-200 reply.
 */
package com.privaria.sso.filter;

import com.privaria.sso.bean.TblClientApplicationRole;
import com.privaria.sso.bean.TblUser;
import com.privaria.sso.util.SSOPublicKeyUtil;
import com.privaria.sso.util.SSOToClientUserConverter;
import com.privaria.sso.util.UUIDValueGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.oltu.jose.jws.JWS;
import org.apache.oltu.jose.jws.io.JWSReader;
import org.apache.oltu.jose.jws.signature.impl.PublicKey;
import org.apache.oltu.jose.jws.signature.impl.SignatureMethodRSAImpl;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.jwt.JWT;
import org.apache.oltu.oauth2.jwt.io.JWTReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOFilter implements Filter {
	
	private static Logger logger = LoggerFactory.getLogger(SSOFilter.class);
	/**
	 * Merged configuration, null until init runs, which is why the static getters fall back to
	 * empty strings.
	 */
	private static Properties props;
	private static SSOToClientUserConverter converter;
	/**
	 * Session attribute name for the converted client user, read from sso.session.uservar; it
	 * becomes null if that key is absent.
	 */
	private static String clientSessionUserVar = "";
	/**
	 * Regex patterns tested against the whole servlet path; while empty, no path is skipped.
	 */
	private static String[] excludeUrls = new String[]{};
	
	/**
	 * Public and mutable; false until init reads isEnabled as true, and forced back to false when
	 * the default properties fail to load.
	 */
	public static boolean IS_ENABLED = false;
	
	/**
	 * Returns sso.logout.url, or an empty string when init has not run or the key is missing.
	 */
	public static String getLogoutURL() {
		if (props != null) {
			return StringUtils.defaultString(props.getProperty("sso.logout.url"));
		}
		return "";
	}
	
	/**
	 * Reads sso.issuer, the same value validateIDToken compares with the token's issuer claim,
	 * with the same empty-string fallback.
	 */
	public static String getSSOIPAddress() {
		if (props != null) {
			return StringUtils.defaultString(props.getProperty("sso.issuer"));
		}
		return "";
	}
	
	/**
	 * Same fallback for sso.clientid, the id sent in authorization, token, refresh and role
	 * requests.
	 */
	public static String getClientCode() {
		if (props != null) {
			return StringUtils.defaultString(props.getProperty("sso.clientid"));
		}
		return "";
	}
		
	@Override
	public void init(FilterConfig config) throws ServletException {
		// A missing or empty isEnabled leaves IS_ENABLED as it was; any text other than "true"
		// (case-insensitive) gives false.
		String isEnabledStr = config.getInitParameter("isEnabled");
		if (StringUtils.isNotEmpty(isEnabledStr)){
			try {
				IS_ENABLED = Boolean.parseBoolean(isEnabledStr);
			} catch (Exception e) {
				logger.error("Failed to initialize SSOFilter! Disabling SSOFilter..", e);
				IS_ENABLED = false;
				return;
			}
		}
		String excludeUrlsParam = config.getInitParameter("excludeUrls");
		if (StringUtils.isNotEmpty(excludeUrlsParam)) {
			String[] split = excludeUrlsParam.split(",");
			for (int i = 0; i < split.length; i++) {
				split[i] = split[i].replaceAll("\\*", ".*");
			}
			excludeUrls = split;
		}
		// An existing props object is reused, so a second init merges new values over the old
		// ones.
		if (props == null){
			props = new Properties();
		}
		try {
			logger.info("Loading SSOFilter default properties..");
			// The defaults file is required: if it is absent the stream is null, load throws, and
			// the filter is disabled before overrides or the converter are read.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-filter-default.properties");
			Properties defaults = new Properties();
			defaults.load(is);
			props.putAll(defaults);
			is.close();
		} catch (Exception e) {
			logger.error("Failed to initialize SSOFilter! Disabling functionality..", e);
			IS_ENABLED = false;
			return;
		}
		try {
			logger.info("Loading SSOFilter override properties..");
			// Overrides are optional and replace defaults because they are put in afterwards; a
			// missing file is only logged.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("sso-filter.properties");
			Properties overrides = new Properties();
			overrides.load(is);
			props.putAll(overrides);
			is.close();
		} catch (Exception e) {
			logger.info("sso-filter.properties not found", e);
		}
		try {
			// The class must have an accessible no-argument constructor and implement
			// SSOToClientUserConverter; on any failure converter stays null and the filter keeps
			// running without the client-user session variable.
			String convClazzName = props.getProperty("sso.converter.class");
			if (StringUtils.isEmpty(convClazzName)) {
				throw new Exception("SSOToClientUserConverter undeclared");
			}
			Object convObj = Class.forName(convClazzName).newInstance();
			if (!(convObj instanceof SSOToClientUserConverter)) {
				throw new IllegalArgumentException("Invalid SSOToClientUserConverter class");
			}
			converter = (SSOToClientUserConverter) convObj;
			clientSessionUserVar = props.getProperty("sso.session.uservar");
		} catch (Exception e) {
			logger.info("Failed to instantiate SSOToClientUserConverter..", e);
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// A disabled filter passes every request straight through.
		if (!IS_ENABLED) {
			chain.doFilter(req, resp);
			return;
		}
		
		HttpServletRequest hReq = (HttpServletRequest) req;
		HttpServletResponse hResp = (HttpServletResponse) resp;
		for (String excludeUrl : excludeUrls) {
			// String.matches needs the whole servlet path to match, so a pattern "/api" does not
			// exclude "/api/x".
			if (hReq.getServletPath().matches(excludeUrl)) {
				chain.doFilter(req, resp);
				return;
			}
		}
		
		logger.info("Requesting: " + hReq.getServletPath());
		// Creates a session if none exists, since state and tokens are kept there.
		HttpSession session = hReq.getSession();
		String accessToken = (String) session.getAttribute("_sso_access_token");
		boolean result = true;
		try {
			// No token and no code starts authorization; no token with a code is the return from
			// the SSO server; an existing token is checked by fetching the profile on every
			// request.
			if (StringUtils.isEmpty(accessToken)) {
				logger.info("No Access Token found!");
				if (StringUtils.isEmpty(req.getParameter("code"))) {
					logger.info("Requesting Authorization from SSO Server..");
					requestAuthorization(hReq, hResp);
					// The redirect has been sent, so the chain must not run.
					return;
				} else {
					logger.info("Requesting Tokens from SSO Server..");
					result = requestTokens(hReq, hResp);
					if (result) {
						// Read again because requestTokens stores the new token in the session,
						// whether it came from the exchange or from a refresh.
						accessToken = (String) session.getAttribute("_sso_access_token");
						result = getUserProfile(hReq, hResp, accessToken);
					}
				}
			} else {
				result = getUserProfile(hReq, hResp, accessToken);
			}
		} catch (Exception e) {
			logger.error("An error occurred during authorization.", e);
			// Any OAuth, JSON or I/O failure becomes a ServletException and the chain is not
			// called.
			throw new ServletException(e);
		}
		// false means a redirect, error or forward has already been written, so the chain is
		// skipped.
		if (!result){
			return;
		}
		chain.doFilter(req, resp);
	}

	/**
	 * Uses the full current URL, query included, as the redirect URI so the user comes back to the
	 * page they asked for; a fresh random state is saved in the session first so requestTokens can
	 * match it on return.
	 */
	private void requestAuthorization(HttpServletRequest req, HttpServletResponse resp) throws IOException, OAuthSystemException {
		String fromURL = req.getRequestURL().toString();
		if (StringUtils.isNotEmpty(req.getQueryString())) {
			fromURL = fromURL + "?" + req.getQueryString();
		}
		String state = UUIDValueGenerator.generateValue();
		req.getSession().setAttribute("_sso_state", state);
		
		OAuthClientRequest oauthReq = OAuthClientRequest.authorizationLocation(props.getProperty("sso.auth.url"))
				.setResponseType("code")
				.setClientId(props.getProperty("sso.clientid"))
				.setRedirectURI(fromURL)
				.setScope("openid")
				.setState(state)
				.buildQueryMessage();

		logger.debug("Requesting authorization from: " + oauthReq.getLocationUri());
		resp.sendRedirect(oauthReq.getLocationUri());
	}

	/**
	 * Checks state, exchanges the code for tokens at sso.grant.url using the client secret,
	 * validates the ID token, and stores the access and refresh tokens in the session. Returns
	 * false after it has sent a redirect or an error.
	 */
	private boolean requestTokens(HttpServletRequest req, HttpServletResponse resp) throws OAuthSystemException,	OAuthProblemException, IOException {
		String fromURL = req.getRequestURL().toString();
		if (StringUtils.isNotEmpty(req.getQueryString())) {
			fromURL = fromURL + "?" + req.getQueryString();
		}
		String reqState = req.getParameter("state");
		String sesState = (String) req.getSession().getAttribute("_sso_state");
		String sessionId = req.getParameter("sid");
		String code = req.getParameter("code");
		if (!StringUtils.equals(reqState, sesState)) {
			logger.info("Invalid state, generating a new one..");
			// On a state mismatch the state, sid and code pairs are cut from the query and the
			// user is sent back to the same URL, which then has no code and so starts a new
			// authorization.
			String newQuery = req.getQueryString().replace("state=" + reqState, "").replace("sid=" + sessionId, "").replace("code=" + code, "");
			// Removes leftover ampersands: any & followed by another &, a trailing & and a leading
			// &. For example, "a=1&state=x&code=y&sid=z" becomes "a=1&&&" after the replaces, then
			// "a=1".
			newQuery = newQuery.replaceAll("(\\&(?=\\&))|\\&$|^\\&", "");
			resp.sendRedirect(req.getRequestURL().toString() + "?" + newQuery);
			return false;
		}
		
		OAuthAuthzResponse oauthResp = OAuthAuthzResponse.oauthCodeAuthzResponse(req);
		String authCode = oauthResp.getCode();

		// The redirect URI is built from the current URL and query, as in requestAuthorization,
		// and the callback's sid is passed on in the request body.
		OAuthClientRequest oauthReq = OAuthClientRequest.tokenLocation(props.getProperty("sso.grant.url"))
				.setGrantType(GrantType.AUTHORIZATION_CODE)
				.setClientId(props.getProperty("sso.clientid"))
				.setClientSecret(props.getProperty("sso.clientsecret"))
				.setRedirectURI(fromURL)
				.setCode(authCode)
				.setParameter("sid", sessionId)
				.buildBodyMessage();

		try {
			logger.info("Requesting tokens from: " + oauthReq.getLocationUri());
			OAuthClient oauthClient = new OAuthClient(new URLConnectionClient());
			OAuthJSONAccessTokenResponse tokenResp = oauthClient.accessToken(oauthReq, "POST");
			// Each call creates and shuts down its own client, so nothing is shared between
			// requests.
			oauthClient.shutdown();
			
			logger.info("Tokens received!");
			String accessToken = tokenResp.getAccessToken();
			String refreshToken = tokenResp.getRefreshToken();
			String idToken = tokenResp.getParam("id_token");
			
			logger.info("Validating ID Token..");
			// The audience must name the interface that received this request, either by host name
			// or by address.
			if (!validateIDToken(idToken, req.getLocalName(), req.getLocalAddr())){
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid ID Token, please try logging-in again via SSO");
				return false;
			}
			
			HttpSession session = req.getSession();
			session.setAttribute("_sso_access_token", accessToken);
			session.setAttribute("_sso_refresh_token", refreshToken);
			return true;
		} catch (Exception e) {
			// Any exception here leads to a try with the session's refresh token: if that succeeds
			// the request goes on, otherwise the original exception is rethrown. On a first login
			// no refresh token exists, so the exception is rethrown.
			logger.info("Tokens may have expired, requesting for new ones..", e);
			if (refreshTokens(req, resp)) {
				return true;
			}
			throw e;
		}
	}
	
	/**
	 * Uses the stored refresh token, if any, to get new tokens from sso.grant.url and replaces
	 * both session tokens on a 200 reply. Returns false when no refresh token is stored or the
	 * reply is not 200; exceptions from the OAuth client reach the caller.
	 */
	private static boolean refreshTokens(HttpServletRequest req, HttpServletResponse resp) 
			throws OAuthSystemException, OAuthProblemException{
		String sesRefreshToken = (String) req.getSession().getAttribute("_sso_refresh_token");
		if (StringUtils.isNotEmpty(sesRefreshToken)) {
			OAuthClientRequest oauthReq = OAuthClientRequest.tokenLocation(props.getProperty("sso.grant.url"))
					.setGrantType(GrantType.REFRESH_TOKEN)
					.setClientId(props.getProperty("sso.clientid"))
					.setClientSecret(props.getProperty("sso.clientsecret"))
					.setRefreshToken(sesRefreshToken)
					.buildBodyMessage();

			logger.debug("Requesting tokens from: " + oauthReq.getLocationUri());
			OAuthClient oauthClient = new OAuthClient(new URLConnectionClient());
			OAuthJSONAccessTokenResponse tokenResp = oauthClient.accessToken(oauthReq, "POST");
			oauthClient.shutdown();
			if (tokenResp.getResponseCode() == HttpServletResponse.SC_OK) {
				logger.debug("Tokens received!");
				String accessToken = tokenResp.getAccessToken();
				String refreshToken = tokenResp.getRefreshToken();
				
				HttpSession session = req.getSession();
				session.setAttribute("_sso_access_token", accessToken);
				session.setAttribute("_sso_refresh_token", refreshToken);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Every check runs even after one fails, so each problem is logged. The signature must verify
	 * as RS256 against the key from SSOPublicKeyUtil, and only then are issuer and audience read.
	 */
	private boolean validateIDToken(String idToken, String hostname, String hostaddr) {
		boolean isValid = true;
		JWSReader jwsReader = new JWSReader();
		JWS jws = jwsReader.read(idToken);
		PublicKey publicKey = new PublicKey(SSOPublicKeyUtil.getPublicKey());
		if (jws.validate(new SignatureMethodRSAImpl("RS256"), publicKey)){
			JWTReader jwtReader = new JWTReader();
			JWT jwt = jwtReader.read(idToken);
			// The issuer claim must equal sso.issuer exactly; a missing property and a missing
			// claim match only each other.
			if (!StringUtils.equals(props.getProperty("sso.issuer"), jwt.getClaimsSet().getIssuer())){
				isValid = false;
				logger.warn("Invalid Issuer.. Please check your settings.");
			}
			List<String> aud = jwt.getClaimsSet().getAudiences();
			// Passes when the audience list holds either value; for example, ["app01"] passes for
			// a request received on host app01.
			if (!aud.contains(hostname) && !aud.contains(hostaddr)){
				isValid = false;
				logger.warn("Invalid Audience.. Please check your settings.");
			}
		} else {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Calls tokenroot/profile with the token in a bearer header. Returns true after storing the
	 * user, or false once it has redirected to authorization or forwarded the request.
	 */
	private boolean getUserProfile(HttpServletRequest req, HttpServletResponse resp, String accessToken) throws OAuthSystemException, OAuthProblemException, JsonParseException, JsonMappingException, IOException, ServletException {
		OAuthClientRequest oauthReq = new OAuthBearerClientRequest(props.getProperty("sso.tokenroot.url") + "/profile").setAccessToken(accessToken).buildHeaderMessage();
		// The builder is given the bare URL, and the location is then replaced to add the schema
		// query.
		oauthReq.setLocationUri(props.getProperty("sso.tokenroot.url") + "/profile?schema=openid");
		OAuthClient oauthClient = new OAuthClient(new URLConnectionClient());
		OAuthResourceResponse resResp = oauthClient.resource(oauthReq, "GET", OAuthResourceResponse.class);
		if (resResp.getResponseCode() != HttpServletResponse.SC_OK){
			// Access Token may have expired, request a new one using refresh token
			if (!refreshTokens(req, resp)){
				req.getSession().removeAttribute("_sso_access_token");
				req.getSession().removeAttribute("_sso_refresh_token");
				requestAuthorization(req, resp);
				return false;
			}
			// After a successful refresh the request is forwarded to its own servlet path instead
			// of going down the chain, and returning false stops doFilter from also calling the
			// chain.
			req.getRequestDispatcher(req.getServletPath()).forward(req, resp);
			return false;
		}
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON fields are ignored, so extra profile attributes do not break mapping into
		// TblUser.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		TblUser user = mapper.readValue(resResp.getBody(), TblUser.class);
		
		// Sets HttpSession Variable
		req.getSession().setAttribute("_sso_user", user);
		
		// If User Converter is set, convert SSO user into Client user
		if (converter != null && StringUtils.isNotEmpty(clientSessionUserVar)) {
			// Runs only when both a converter and its session attribute name were configured.
			req.getSession().setAttribute(clientSessionUserVar, converter.convert(req, user));
		}
		
		return true;
	}
	
	/**
	 * Looks up another user by name, allowing one refresh-and-retry. Returns the converted user
	 * when a converter exists, the raw TblUser otherwise, or null when the lookup fails.
	 */
	public static Object getUserByUsername(String username, HttpServletRequest req, HttpServletResponse resp) 
			throws JsonParseException, JsonMappingException, OAuthSystemException, OAuthProblemException, IOException {
		return getUserInfo(username, req, resp, false);
	}
	
	private static Object getUserInfo(String username, HttpServletRequest req, HttpServletResponse resp, boolean isRefresh) 
			throws OAuthSystemException, OAuthProblemException, JsonParseException, JsonMappingException, IOException {
		String accessToken = (String) req.getSession().getAttribute("_sso_access_token");
		OAuthClientRequest oauthReq = new OAuthBearerClientRequest(props.getProperty("sso.tokenroot.url") + "/user").setAccessToken(accessToken).buildHeaderMessage();
		// String.valueOf turns a null username into the text "null" before it is URL-encoded as
		// UTF-8.
		oauthReq.setLocationUri(props.getProperty("sso.tokenroot.url") + "/user?schema=openid&username=" + URLEncoder.encode(String.valueOf(username), "UTF-8"));
		OAuthClient oauthClient = new OAuthClient(new URLConnectionClient());
		OAuthResourceResponse resResp = oauthClient.resource(oauthReq, "GET", OAuthResourceResponse.class);
		if (resResp.getResponseCode() != HttpServletResponse.SC_OK){
			// Access Token may have expired, request a new one using refresh token
			if (isRefresh) {
				return null;
			}
			if (refreshTokens(req, resp)){
				return getUserInfo(username, req, resp, true);
			}
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		TblUser user = mapper.readValue(resResp.getBody(), TblUser.class);
		// Unlike getUserProfile, this converts whenever a converter exists, even when no session
		// variable name is set.
		if (converter != null) {
			return converter.convert(req, user);
		}
		return user;
	}
	
	/**
	 * Fetches a client's roles from tokenroot/role and maps the JSON array into a list. Callers
	 * pass isRefresh as false to allow one refresh-and-retry; null comes back on a non-200 reply
	 * that the retry does not fix.
	 */
	public static List<TblClientApplicationRole> getApplicationRoleList(HttpServletRequest req, HttpServletResponse resp, String clientCd, boolean isRefresh) 
			throws OAuthSystemException, OAuthProblemException, JsonParseException, JsonMappingException, IOException {
		if (StringUtils.isEmpty(clientCd)){
			// An empty client code defaults to this filter's own sso.clientid, and the defaulted
			// value is also used for the retry.
			clientCd = StringUtils.defaultString(props.getProperty("sso.clientid"));
		}
		String accessToken = (String) req.getSession().getAttribute("_sso_access_token");
		OAuthClientRequest oauthReq = new OAuthBearerClientRequest(props.getProperty("sso.tokenroot.url") + "/role").setAccessToken(accessToken).buildHeaderMessage();
		oauthReq.setLocationUri(props.getProperty("sso.tokenroot.url") + "/role?schema=openid&clientCd=" + URLEncoder.encode(clientCd, "UTF-8"));
		OAuthClient oauthClient = new OAuthClient(new URLConnectionClient());
		OAuthResourceResponse resResp = oauthClient.resource(oauthReq, "GET", OAuthResourceResponse.class);
		if (resResp.getResponseCode() != HttpServletResponse.SC_OK){
			// Access Token may have expired, request a new one using refresh token
			if (isRefresh) {
				return null;
			}
			if (refreshTokens(req, resp)){
				return getApplicationRoleList(req, resp, clientCd, true);
			}
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(resResp.getBody(), new TypeReference<List<TblClientApplicationRole>>() { });
	}	
	
}
