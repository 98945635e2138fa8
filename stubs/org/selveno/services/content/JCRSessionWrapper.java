// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.services.content;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;

public class JCRSessionWrapper {

    private final Session session;

    JCRSessionWrapper(Session session) {
        this.session = session;
    }

    public Workspace getWorkspace() {
        return session.getWorkspace();
    }

    public JCRNodeWrapper getNode(String path) throws RepositoryException {
        return new JCRNodeWrapper(session.getNode(path));
    }

}
