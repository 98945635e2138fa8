// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
// It hands on to a real embedded Jackrabbit repository.
package org.selveno.services.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.ParseException;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * Runs callbacks in an admin session of a repository that is made on first use in a new temporary
 * folder, with the module's node types, the workspace "live" and the content that the system
 * property selveno.content names (JCR document view XML, imported at the root of "live").
 */
public class JCRTemplate {

    private static final JCRTemplate INSTANCE = new JCRTemplate();

    private Repository repository;

    public static JCRTemplate getInstance() {
        return INSTANCE;
    }

    public <T> T doExecuteWithSystemSession(String username, String workspace, JCRCallback<T> callback)
            throws RepositoryException {
        Session session = login(getRepository(), workspace);
        try {
            return callback.doInJCR(new JCRSessionWrapper(session));
        } finally {
            session.logout();
        }
    }

    private static Session login(Repository repository, String workspace) throws RepositoryException {
        return repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace);
    }

    private synchronized Repository getRepository() throws RepositoryException {
        if (repository == null) {
            try {
                File home = Files.createTempDirectory("selveno-jcr").toFile();
                Repository created = RepositoryImpl.create(RepositoryConfig.install(home));
                Session session = login(created, null);
                try {
                    CndImporter.registerNodeTypes(new InputStreamReader(
                            getClass().getResourceAsStream("/META-INF/definitions.cnd"), StandardCharsets.UTF_8), session);
                    session.getWorkspace().createWorkspace("live");
                } finally {
                    session.logout();
                }
                String content = System.getProperty("selveno.content");
                if (content != null) {
                    Session live = login(created, "live");
                    try (InputStream in = new FileInputStream(content)) {
                        live.getWorkspace().importXML("/", in, ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
                    } finally {
                        live.logout();
                    }
                }
                repository = created;
            } catch (IOException | ParseException e) {
                throw new RepositoryException(e);
            }
        }
        return repository;
    }

}
