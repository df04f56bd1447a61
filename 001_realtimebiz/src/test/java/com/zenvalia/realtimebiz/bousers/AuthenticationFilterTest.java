/*
 * Drives AuthenticationFilter with mocked requests, responses and filter chain. A request passes
 * when its path is excluded, when it is the login page, or when it carries the configured cookie
 * of a signed-in peer. Any other request is forwarded to the login page with no-cache headers and
 * the rejected cookie expired. The directory is started once for the class and reset afterwards.
 */
package com.zenvalia.realtimebiz.bousers;

import static com.zenvalia.realtimebiz.bousers.Directory.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthenticationFilterTest {
  /**
   * These mocks are fresh for each test because JUnit creates a new instance of the class per test
   * method.
   */
  RequestDispatcher loginPage = mock(RequestDispatcher.class);
  HttpServletResponse response = mock(HttpServletResponse.class);
  FilterChain chain = mock(FilterChain.class);

  @BeforeAll
  static void directory() throws Exception {
    Directory.start();
  }

  @AfterAll
  static void settings() throws Exception {
    Directory.reset();
  }

  static AuthenticationFilter filter(String loginPage, String kipCookie) throws ServletException {
    FilterConfig config = mock(FilterConfig.class);
    when(config.getInitParameter("login_page")).thenReturn(loginPage);
    when(config.getInitParameter("KIPCookie")).thenReturn(kipCookie);
    // A request for /rtb/img/logo.png passes through the second pattern.
    when(config.getInitParameter("excluded")).thenReturn("/script\\.js|/img/.*");
    AuthenticationFilter filter = new AuthenticationFilter();
    filter.init(config);
    return filter;
  }

  HttpServletRequest request(String path, Cookie... cookies) {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getContextPath()).thenReturn("/rtb");
    // With no cookies passed, the varargs array is empty, so getCookies returns an empty array,
    // not null.
    when(request.getRequestURI()).thenReturn("/rtb" + path);
    when(request.getCookies()).thenReturn(cookies);
    when(request.getRequestDispatcher("/login.jsp")).thenReturn(loginPage);
    return request;
  }

  @Test
  void signedInRequestsPassWithNoCacheHeadersOnRoot() throws Exception {
    // Signs peer kip-web in with authDisable=1, which in the wrapper tests accepts any user name
    // and an empty password.
    Directory.wrapper("authDisable=1").signIn("kip-web", b64("eve"), b64(""));
    AuthenticationFilter filter = filter("/login.jsp", "RTBKIP");
    HttpServletRequest root = request("/", new Cookie("RTBKIP", "kip-web"));
    filter.doFilter(root, response, chain);
    verify(chain).doFilter(root, response);
    verify(response).setHeader("Cache-Control", "no-cache");

    HttpServletRequest page = request("/report.jsp", new Cookie("RTBKIP", "kip-web"));
    filter.doFilter(page, response, chain);
    verify(chain).doFilter(page, response);
    // The count covers both requests, so all three headers come from the root request.
    verify(response, times(3)).setHeader(anyString(), anyString()); // none for other pages
    verifyNoInteractions(loginPage);
  }

  @Test
  void initRefusesMissingLoginPageOrKipCookie() {
    assertThrows(ServletException.class, () -> filter(null, "RTBKIP"));
    assertThrows(ServletException.class, () -> filter("/login.jsp", ""));
  }

  @Test
  void excludedPathsAndTheLoginPagePass() throws Exception {
    AuthenticationFilter filter = filter("/login.jsp", "RTBKIP");
    HttpServletRequest image = request("/img/logo.png");
    HttpServletRequest login = request("/login.jsp");
    filter.doFilter(image, response, chain);
    filter.doFilter(login, response, chain);
    verify(chain).doFilter(image, response);
    verify(chain).doFilter(login, response);
    // Passing requests get no headers and no cookie changes.
    verifyNoInteractions(response, loginPage);
  }

  @Test
  void otherRequestsAreForwardedToTheLoginPageWithTheRejectedCookieExpired() throws Exception {
    Directory.wrapper();
    AuthenticationFilter filter = filter("/login.jsp", "RTBKIP");
    Cookie rejected = new Cookie("RTBKIP", "kip-unknown");
    // The filter picks the cookie by its name, so the unrelated cookie placed first is ignored.
    HttpServletRequest request = request("/report.jsp", new Cookie("other", "x"), rejected);
    filter.doFilter(request, response, chain);
    filter.doFilter(request("/"), response, chain);

    verify(loginPage).forward(request, response);
    verify(loginPage, times(2)).forward(any(), eq(response));
    verify(chain, never()).doFilter(any(), any());
    // A max age of 0 makes the browser drop the cookie once the response adds it back.
    assertEquals(0, rejected.getMaxAge());
    verify(response).addCookie(rejected);
    // Each header is set twice, once for each rejected request whatever its path, unlike passing
    // requests, where only the root gets them.
    verify(response, times(2)).setHeader("Pragma", "No-cache");
    verify(response, times(2)).setHeader("Cache-Control", "no-cache");
    verify(response, times(2)).setHeader("Expires", "0");
  }
}
