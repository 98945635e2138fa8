// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JCRNodeWrapper {

    protected final Node node;

    JCRNodeWrapper(Node node) {
        this.node = node;
    }

    public String getIdentifier() throws RepositoryException {
        return node.getIdentifier();
    }

    /**
     * The site that holds this node: its ancestor /sites/{site key}.
     */
    public JCRSiteNode getResolveSite() throws RepositoryException {
        return new JCRSiteNode((Node) node.getAncestor(2));
    }

}
