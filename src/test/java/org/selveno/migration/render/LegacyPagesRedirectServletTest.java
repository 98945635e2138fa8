/*
 * Checks that legacy page paths, by pid or old key and optionally scoped by /site/{key}, redirect
 * to the page in its site's language, keeping the query string.
 */
package org.selveno.migration.render;

import org.junit.Test;

public class LegacyPagesRedirectServletTest extends WebappTestBase {

    @Test
    public void redirectsPidWithinSiteToThatSitesPageAndLanguage() throws Exception {
        assertRedirect("/legacy/pages/site/siteB/pid/42", "/selveno/cms/render/live/de/sites/siteB/start.html");
    }

    @Test
    public void redirectsPidKeepingQueryString() throws Exception {
        assertRedirect("/legacy/pages/pid/7?a=1&b=2", "/selveno/cms/render/live/de/sites/siteB/news.html?a=1&b=2");
    }

    @Test
    public void answers404ForPidOfAnotherSite() throws Exception {
        // The redirect above shows pid 7 belongs to siteB, so scoping it to siteA finds nothing.
        assertNotFound("/legacy/pages/site/siteA/pid/7");
    }

    @Test
    public void redirectsPageKeyWithinSiteOrNot() throws Exception {
        assertRedirect("/legacy/pages/site/siteB/old/home", "/selveno/cms/render/live/de/sites/siteB/start.html");
        assertRedirect("/legacy/pages/old/news", "/selveno/cms/render/live/de/sites/siteB/news.html");
    }

    @Test
    public void answers404ForPageKeyWithDot() throws Exception {
        // A key containing a dot gets 404 rather than a redirect.
        assertNotFound("/legacy/pages/news.html");
    }

}
