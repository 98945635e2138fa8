// Stand-in for the platform that loads this module, not the platform itself: only what the module calls.
package org.selveno.services.content;

import javax.jcr.RepositoryException;

public interface JCRCallback<T> {

    T doInJCR(JCRSessionWrapper session) throws RepositoryException;

}
