package com.zenvalia.realtimebiz.bousers;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet filter validates authentication into the system and redirects
 * to a login page when the user is not identified.
 * <p>
 * In order to use this filter, you have to configure it into the web.xml file:
 * 
 * <pre>
 * &lt;!-- Authentication Filter. --&gt;
 * &lt;filter&gt;
 *     &lt;filter-name&gt;AuthenticationFilter&lt;/filter-name&gt;
 *     &lt;filter-class&gt;com.zenvalia.realtimebiz.bousers.AuthenticationFilter&lt;/filter-class&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;excluded&lt;/param-name&gt;
 *         &lt;param-value&gt;/login.jsp|/sl_login.jsp|/script.js&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;login_page&lt;/param-name&gt;
 *         &lt;param-value&gt;/index_login.jsp&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;KIPCookie&lt;/param-name&gt;
 *         &lt;param-value&gt;SessionCookie&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 * &lt;/filter&gt;
 * 
 * &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;AuthenticationFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 * 
 * The login_page and KIPCookie parameters are required; excluded is optional.
 * <p>
 * The excluded parameter is a regular expression matching any resource that will
 * be immune to this filter. If a request is made to any of those resources the
 * filter chain will be executed and the resource will be called disregarding
 * user authentication.
 * <p>
 * The login_page param represents the resource required by the filter to
 * authenticate a user. Usually is a login page.
 * <p>
 * The KIPCookie is the cookie
 * name what will be present to all systems participating in SSO ( Single Sign
 * On ).
 */
public class AuthenticationFilter implements Filter
{
   /**
    * These must match the init-param names in web.xml.
    */
   private static final String LOGIN_PAGE_PARAM = "login_page";
   private static final String KIPCOOKIEPARAM = "KIPCookie";
   private static final String EXCLUDED_PARAM = "excluded";

   private String loginPage;
   private Pattern excluded;
   private String kipCookieName;

   public void destroy()
   {
   }

   public void doFilter(ServletRequest servletRequest,
         ServletResponse servletResponse, FilterChain filterChain)
         throws IOException, ServletException
   {

      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;
      // Strips the context path. Example: "/app/x.jsp" under context "/app" gives "/x.jsp". Under
      // the root context "" the URI is unchanged.
      String servletPath = request.getRequestURI().replaceFirst(
            request.getContextPath(), "");
      Matcher matcher = null;

      if (excluded != null)
      {
         matcher = excluded.matcher(servletPath);
      }

      // matches() requires the whole path to match. With "/login.jsp|/script.js", "/script.js"
      // passes but "/js/script.js" does not.
      if (matcher != null && matcher.matches())
      {
         filterChain.doFilter(servletRequest, servletResponse);
      }
      else if (servletPath.equals(loginPage))
      {
         filterChain.doFilter(servletRequest, servletResponse);
      }
      else
      {

         Cookie[] cookies = request.getCookies();
         boolean authenticated = false;

         if (cookies != null)
         {
            for (int i = 0; i < cookies.length; i++)
            {

               Cookie cookie = cookies[i];

               // Every cookie with this name is tried in order. Each rejected one is expired, and
               // the first one accepted stops the loop.
               if (kipCookieName.equals(cookie.getName()))
               {
                  AuthenticationWrapper authWrapper = AuthenticationWrapper.getInstance();

                  if (authWrapper.isAuthenticated(cookie.getValue(), request))
                  {
                     // The chain runs here, inside the loop, and break keeps it from running
                     // twice.
                     filterChain.doFilter(servletRequest, servletResponse);
                     authenticated = true;
                     break;
                  }
                  else
                  {
                     // expire the rejected session cookie
                     cookie.setMaxAge(0);
                     response.addCookie(cookie);
                  }
               }
            }
         }

         if (!authenticated)
         {
            // This forwards rather than redirects, so the browser keeps the requested URL. The
            // no-cache headers stop the login page being cached under that URL.
            RequestDispatcher rd = servletRequest.getRequestDispatcher(loginPage);
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Expires", "0");
            rd.forward(servletRequest, servletResponse);
         }
         else
         {
            if ("/".equals(servletPath))
            {
               // These are set after the chain has run, so they take effect only if the response
               // is not yet committed.
               response.setHeader("Pragma", "No-cache");
               response.setHeader("Cache-Control", "no-cache");
               response.setHeader("Expires", "0");
            }
         }
      }
   }

   public void init(FilterConfig filterConfig) throws ServletException
   {

      // A missing config fails filter startup instead of the first request.
      if (filterConfig == null)
      {
         throw new ServletException("Authentication Filter lacks configuration.");
      }

      loginPage = filterConfig.getInitParameter(LOGIN_PAGE_PARAM);
      String excludedExpression = filterConfig.getInitParameter(EXCLUDED_PARAM);
      kipCookieName = filterConfig.getInitParameter(KIPCOOKIEPARAM);

      // A missing or empty login_page or KIPCookie stops deployment. excluded is optional.
      if (!validateParamString(loginPage) || !validateParamString(kipCookieName))
      {
         throw new ServletException(
               "Invalid configuration for Authentication Filter, params authenticatorClass loginPage = "
                     + loginPage);
      }

      if (excludedExpression != null)
      {
         // Compiled once. An invalid expression throws here, at init.
         excluded = Pattern.compile(excludedExpression);
      }

   }

   private boolean validateParamString(String param)
   {
      // Only null and "" count as missing; a whitespace-only value passes.
      return param != null && !"".equals(param);
   }

}
