// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JCRSiteNode extends JCRNodeWrapper {

    JCRSiteNode(Node node) {
        super(node);
    }

    public String getDefaultLanguage() throws RepositoryException {
        return node.getProperty("defaultLanguage").getString();
    }

}
