package org.selveno.migration.render;

import java.io.IOException;
import java.text.MessageFormat;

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
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple servlet to do 301 redirections from old file urls to new ones (JCR
 * node path under /files).
 * 
 */
public class LegacyFilesRedirectServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory
            .getLogger(LegacyFilesRedirectServlet.class);

    /**
     * Shared result of a lookup step. REDIRECT means the 301 and its Location are already set, and
     * NOT_FOUND means a lookup ran but found no node.
     */
    private enum UrlAnalysisStatus {
        REDIRECT, NOT_FOUND, TRY_AGAIN
    };

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String requestPathInfo = request.getPathInfo();

        if (logger.isDebugEnabled()) {
            logger.debug("Received request: " + requestPathInfo);
        }

        // A null or blank path info skips the lookup and gets the 404 below.
        if (StringUtils.isNotBlank(requestPathInfo)) {

            UrlAnalysisStatus urlAnalysisStatus = isFileBasedURL(
                    requestPathInfo, response);
            // Return right after a redirect, because the 301 and its Location are already set in the
            // response and sendError must not follow it. Every other status ends in the 404 below.
            if (UrlAnalysisStatus.REDIRECT.equals(urlAnalysisStatus)) {
                return;
            }
        }

        logger.debug("No redirection found");
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private UrlAnalysisStatus isFileBasedURL(final String requestPathInfo,
            HttpServletResponse response) throws IOException {

        logger.debug("Analyzing URL to extract the file path");

        return findFileByPath(requestPathInfo, response);
    }

    private UrlAnalysisStatus findFileByPath(final String path,
            HttpServletResponse response) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format("Identifying node for filePath={0}",
                    path));
        }

        String target = null;
        try {
            // The query runs in a system session on the live workspace, so it doesn't depend on
            // the visitor's session.
            target = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live",
                    new JCRCallback<String>() {
                        public String doInJCR(JCRSessionWrapper jcrSessionWrapper) throws RepositoryException {
                            // single quotes are doubled to keep the path inside the SQL2 string literal
                            String stmt = MessageFormat
                                    .format("select * from [jmix:legacyFile] where [jmix:legacyPath] = ''{0}''",
                                            path.replace("'", "''"));
                            NodeIterator iterator = jcrSessionWrapper.getWorkspace().getQueryManager()
                                    .createQuery(stmt, Query.JCR_SQL2).execute().getNodes();
                            // The first hit wins. The query has no ORDER BY, so which duplicate is
                            // chosen is not defined, and the others are only logged.
                            if(iterator.hasNext()) {
                                Node node = iterator.nextNode();
                                JCRNodeWrapper redirectNode = jcrSessionWrapper.getNode(node.getPath());
                                while (iterator.hasNext()) {
                                    logger.warn(MessageFormat.format(
                                            "Several nodes have the legacyPath {0}, redirecting to {1} but {2} was another candidate",
                                            path, redirectNode.getIdentifier(), iterator.nextNode().getIdentifier()));
                                }
                                // The node path starts with "/", so no separator is added. With
                                // context "/selveno" and node "/sites/mysite/files/a.pdf" this gives
                                // "/selveno/files/live/sites/mysite/files/a.pdf".
                                return MessageFormat.format("{0}/files/{1}{2}", Selveno.getContextPath(),
                                        "live", node.getPath());
                            } else {
                                return null;
                            }
                        }
                    });
        } catch (RepositoryException e) {
            // On a repository error target stays null and the request ends as NOT_FOUND.
            logger.error("", e);
        }

        if (target != null) {
            // This may add the session id to the URL, so it must run before the redirect is sent.
            target = response.encodeRedirectURL(target);
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            response.setHeader("Location", target);
            return UrlAnalysisStatus.REDIRECT;
        }

        return UrlAnalysisStatus.NOT_FOUND;
    }

}
