/*
 * Answers GET requests for old page URLs with a 301 to the page's current render URL, or with a
 * 404. doGet tries four regular expressions on the path info in a fixed order: site key with pid,
 * pid alone, site key with page key, then page key alone. A pattern that does not match returns
 * TRY_AGAIN, and the next one is tried. The first pattern that matches passes its captured values
 * to findPageByPid or findPageByUrlKey, which query the live workspace under a system session for
 * a jmix:legacyPage node and, when one exists, set the 301 status and Location header themselves.
 * A match whose lookup finds nothing ends the request with a 404 at once, without trying the later
 * patterns.
 */
package org.selveno.migration.render;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Selveno;
import org.selveno.bin.Render;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple servlet to do 301 redirections from old page urls to new ones,
 * looked up by legacy pid or legacy page key, optionally within a site.
 * 
 */
public class LegacyPagesRedirectServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory
            .getLogger(LegacyPagesRedirectServlet.class);

    // PATTERN PART
    private static final String KEY_PATTERN = "([a-zA-Z0-9_-]+)";

    /**
     * Captures one site key segment; the key character class excludes '.', so a segment like
     * "home.html" never matches it.
     */
    private static final String SITE_KEY_PATTERN = "/site/" + KEY_PATTERN;

    private static final String PID_PATTERN = "/pid/([0-9]+)";

    /**
     * Matches a final path segment; because every complete pattern is applied with matches(), this
     * segment must end the path, so "/about-us/" and "/about-us.html" fail.
     */
    private static final String PAGEKEY_PATTERN = "/" + KEY_PATTERN;

    /**
     * Optional path of any length; being greedy, it makes each pattern take the last possible
     * /site/ segment, e.g. in "/a/site/x/site/y/pid/7" the site key is y.
     */
    private static final String ANYTHING_PATTERN = "(/.*)?";

    // COMPLETE PATTERNS

    private static final String PID_URL_PATTERN = ANYTHING_PATTERN + PID_PATTERN;

    /**
     * Groups are 1 leading path, 2 site key, 3 middle path and 4 pid; "/site/mysite/pid/42" gives
     * sitekey mysite and pid 42.
     */
    private static final String PID_AND_SITEKEY_URL_PATTERN = ANYTHING_PATTERN
            + SITE_KEY_PATTERN + ANYTHING_PATTERN + PID_PATTERN;

    /**
     * Also matches pid URLs such as "/pid/42", with urlKey 42, which is why doGet tries both pid
     * patterns first.
     */
    private static final String PAGEKEY_URL_PATTERN = ANYTHING_PATTERN
            + PAGEKEY_PATTERN;

    /**
     * Needs a segment after the site key: "/site/mysite/home" gives site mysite and urlKey home,
     * while "/site/mysite" fails here and falls through to PAGEKEY_URL_PATTERN with urlKey
     * "mysite".
     */
    private static final String PAGEKEY_AND_SITEKEY_URL_PATTERN = ANYTHING_PATTERN
            + SITE_KEY_PATTERN + ANYTHING_PATTERN + PAGEKEY_PATTERN;

    /**
     * Each analysis step returns TRY_AGAIN only when its pattern did not match, NOT_FOUND when the
     * pattern matched but the lookup gave no target, and REDIRECT when the 301 is already written.
     */
    private enum UrlAnalysisStatus {
        REDIRECT, NOT_FOUND, TRY_AGAIN
    };

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String requestPathInfo = request.getPathInfo();

        if (logger.isDebugEnabled()) {
            logger.debug("Received request: " + requestPathInfo);
        }

        String queryString = request.getQueryString();
        if (logger.isDebugEnabled()) {
            logger.debug("  - queryString: " + queryString);
        }

        // A null or blank path info skips all patterns and goes straight to the 404.
        if (StringUtils.isNotBlank(requestPathInfo)) {

            // The order matters: each site-key variant comes before its plain variant, which would
            // also match it, and the pid patterns come before the page-key ones, which would also
            // match "/pid/42".
            UrlAnalysisStatus urlAnalysisStatus = isPidAndSitekeyBasedURL(requestPathInfo,
                    queryString, response);
            if (urlAnalysisStatus.equals(UrlAnalysisStatus.REDIRECT)) {
                return;
            } else if (urlAnalysisStatus.equals(UrlAnalysisStatus.NOT_FOUND)) {
                // A matched pattern with no node ends the request here; later patterns are not
                // tried for this path.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            urlAnalysisStatus = isPidBasedURL(requestPathInfo,
                    queryString, response);
            if (urlAnalysisStatus.equals(UrlAnalysisStatus.REDIRECT)) {
                return;
            } else if (urlAnalysisStatus.equals(UrlAnalysisStatus.NOT_FOUND)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            urlAnalysisStatus = isUrlKeyAndSitekeyBasedURL(requestPathInfo, queryString, response);
            if (urlAnalysisStatus.equals(UrlAnalysisStatus.REDIRECT)) {
                return;
            } else if (urlAnalysisStatus.equals(UrlAnalysisStatus.NOT_FOUND)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // This is the last step, so both its NOT_FOUND and its TRY_AGAIN reach the 404 below.
            urlAnalysisStatus = isUrlKeyBasedURL(requestPathInfo, queryString, response);
            if (urlAnalysisStatus.equals(UrlAnalysisStatus.REDIRECT)) {
                return;
            }
        }

        logger.debug("No redirection found");
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private UrlAnalysisStatus isPidAndSitekeyBasedURL(final String requestPathInfo,
                                                      String queryString, HttpServletResponse response) throws IOException {

        logger.debug("Analyzing URL to extract sitekey and pid");

        Pattern pattern = Pattern.compile(PID_AND_SITEKEY_URL_PATTERN);

        Matcher matcher = pattern.matcher(requestPathInfo);
        if (matcher.matches()) {
            String sitekey = matcher.group(2);
            String pid = matcher.group(4);

            logger.debug("Found sitekey and pid");

            return findPageByPid(pid, sitekey, queryString, response);

        }
        logger.debug("Sitekey and pid not found, let's try with another pattern");
        return UrlAnalysisStatus.TRY_AGAIN;
    }

    private UrlAnalysisStatus isPidBasedURL(final String requestPathInfo,
                                            String queryString, HttpServletResponse response) throws IOException {

        logger.debug("Analyzing URL to extract pid");

        Pattern pattern = Pattern.compile(PID_URL_PATTERN);
        Matcher matcher = pattern.matcher(requestPathInfo);
        if (matcher.matches()) {

            logger.debug("Found pid");

            // Group 1 is the optional leading path, so the digits are group 2; "/old/pid/42" gives
            // "42".
            String pid = matcher.group(2);

            return findPageByPid(pid, null,queryString, response);

        }
        logger.debug("Pid not found, let's try with another pattern");

        return UrlAnalysisStatus.TRY_AGAIN;
    }

    /**
     * Runs the lookup in the live workspace under a system session and turns the first hit into a
     * render URL. A RepositoryException is logged and leads to NOT_FOUND, the same as an empty
     * result. On success the status and Location header are set here, so the caller must not write
     * to the response again.
     */
    private UrlAnalysisStatus findPageByPid(final String pid, final String siteKey, String queryString,
                                            HttpServletResponse response) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("Identifying node for sitekey={0} and pid={1}", siteKey, pid));
        }

        String target = null;
        try {
            target = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", new JCRCallback<String>() {
                public String doInJCR(JCRSessionWrapper jcrSessionWrapper) throws RepositoryException {
                    String stmt = MessageFormat.format("select * from [jmix:legacyPage] where [jmix:legacyPid] = ''{0}''", pid);
                    // Without a site key, the pid is matched across all sites.
                    if (siteKey != null) {
                        stmt = MessageFormat.format("{0} and [jmix:legacySiteKey] = ''{1}''", stmt, siteKey);
                    }
                    NodeIterator iterator = jcrSessionWrapper.getWorkspace().getQueryManager()
                            .createQuery(stmt, Query.JCR_SQL2).execute().getNodes();
                    if (iterator.hasNext()) {
                        // The query has no ordering, so the node used is whichever one the query
                        // returns first; the others are only logged.
                        Node node = iterator.nextNode();

                        String nodePath = node.getPath();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Found candidate for redirection: " + nodePath);
                        }
                        JCRNodeWrapper redirectNode = jcrSessionWrapper.getNode(nodePath);
                        // Each extra candidate produces one warning naming both identifiers.
                        while (iterator.hasNext()) {
                            logger.warn(MessageFormat.format(
                                    "Several nodes have the legacyPID {0}{3}, redirecting to {1} but {2} was another candidate",
                                    pid, redirectNode.getIdentifier(), iterator.nextNode().getIdentifier(), siteKey == null ? "" : " in site "+siteKey));
                        }
                        // The language is the resolved site's default language, not the request's.
                        // If the render servlet path is "/cms/render", context "/selveno" and node
                        // "/sites/mysite/home" give
                        // "/selveno/cms/render/live/en/sites/mysite/home.html".
                        return MessageFormat.format("{0}{1}/{2}/{3}{4}.html", Selveno.getContextPath(),
                                Render.getRenderServletPath(), "live", redirectNode.getResolveSite().getDefaultLanguage(), nodePath);
                    } else {
                        return null;
                    }
                }
            });
        } catch (RepositoryException e) {
            logger.error("", e);
        }

        if (target != null) {
            // The URL is encoded before the query string is appended, so a request query "a=1" is
            // carried over unchanged as "...home.html?a=1".
            target = response.encodeRedirectURL(target);
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            // A blank query string adds no "?" to the Location.
            if (StringUtils.isBlank(queryString)) {
                response.setHeader("Location", target);
            } else {
                response.setHeader("Location", MessageFormat.format("{0}?{1}",target, queryString));
            }
            return UrlAnalysisStatus.REDIRECT;
        }
        return UrlAnalysisStatus.NOT_FOUND;
    }

    /**
     * Follows the same flow as isPidAndSitekeyBasedURL, with groups 2 and 4 holding the site key
     * and the page key.
     */
    private UrlAnalysisStatus isUrlKeyAndSitekeyBasedURL(final String requestPathInfo,
                                                         String queryString, HttpServletResponse response) throws IOException {

        logger.debug("Analyzing URL to extract sitekey and urlKey");

        Pattern pattern = Pattern.compile(PAGEKEY_AND_SITEKEY_URL_PATTERN);

        Matcher matcher = pattern.matcher(requestPathInfo);
        if (matcher.matches()) {
            String siteKey = matcher.group(2);
            String urlKey = matcher.group(4);

            logger.debug("Found sitekey and urlkey");

            return findPageByUrlKey(urlKey, siteKey,queryString, response);

        }
        logger.debug("Sitekey and urlkey not found, let's try with another pattern");
        return UrlAnalysisStatus.TRY_AGAIN;
    }

    private UrlAnalysisStatus isUrlKeyBasedURL(final String requestPathInfo,
                                               String queryString, HttpServletResponse response) throws IOException {

        logger.debug("Analyzing URL to extract urlkey");

        Pattern pattern = Pattern.compile(PAGEKEY_URL_PATTERN);
        Matcher matcher = pattern.matcher(requestPathInfo);
        if (matcher.matches()) {

            logger.debug("Found urlkey");

            // Group 2 is the last path segment; "/old/section/about-us" gives "about-us".
            String urlKey = matcher.group(2);

            return findPageByUrlKey(urlKey, null,queryString, response);

        }
        logger.debug("Urlkey not found, let's try with another pattern");

        return UrlAnalysisStatus.TRY_AGAIN;
    }

    /**
     * Mirrors findPageByPid but matches jmix:legacyPageKey instead of jmix:legacyPid, with the
     * same optional site key filter, duplicate warnings and redirect handling.
     */
    private UrlAnalysisStatus findPageByUrlKey(final String urlKey, final String siteKey, String queryString,
                                               HttpServletResponse response) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("Identifying node for sitekey={0} and urlkey={1}",siteKey, urlKey));
        }

        String target = null;
        try {
            target = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", new JCRCallback<String>() {
                public String doInJCR(JCRSessionWrapper jcrSessionWrapper) throws RepositoryException {
                    String stmt = MessageFormat.format("select * from [jmix:legacyPage] where [jmix:legacyPageKey] = ''{0}''", urlKey);
                    if (siteKey != null) {
                        stmt = MessageFormat.format("{0} and [jmix:legacySiteKey] = ''{1}''", stmt, siteKey);
                    }
                    NodeIterator iterator = jcrSessionWrapper.getWorkspace().getQueryManager()
                            .createQuery(stmt, Query.JCR_SQL2).execute().getNodes();
                    if (iterator.hasNext()) {
                        Node node = iterator.nextNode();

                        String nodePath = node.getPath();
                        if(logger.isDebugEnabled()) {
                            logger.debug("Found candidate for redirection: " + nodePath);
                        }
                        JCRNodeWrapper redirectNode = jcrSessionWrapper.getNode(nodePath);
                        while (iterator.hasNext()) {
                            logger.warn(MessageFormat.format("Several nodes have the legacyUrlKey {0}{3}, redirecting to {1} but {2} was another candidate",
                                            urlKey, redirectNode.getIdentifier(), iterator.nextNode().getIdentifier(), siteKey == null ? "" : " in site "+siteKey));
                        }
                        // Builds the same URL shape as findPageByPid: context path, render servlet
                        // path, "live", the resolved site's default language, then the node path
                        // with ".html".
                        return MessageFormat.format("{0}{1}/{2}/{3}{4}.html", Selveno.getContextPath(),
                                Render.getRenderServletPath(), "live", redirectNode.getResolveSite().getDefaultLanguage(), nodePath);
                    } else {
                        return null;
                    }
                }
            });
        } catch (RepositoryException e) {
            logger.error("", e);
        }

        // A null target covers both the case of no matching node and a logged RepositoryException.
        if (target != null) {
            target = response.encodeRedirectURL(target);
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            if (StringUtils.isBlank(queryString)) {
                response.setHeader("Location", target);
            } else {
                response.setHeader("Location", MessageFormat.format("{0}?{1}",target, queryString));
            }
            return UrlAnalysisStatus.REDIRECT;
        }
        return UrlAnalysisStatus.NOT_FOUND;
    }

}
