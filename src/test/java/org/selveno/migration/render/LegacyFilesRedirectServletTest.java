/*
 * Checks through the running webapp that legacy file paths under /legacy/files answer with a 301
 * to a live file, and with 404 when blank or unknown.
 */
package org.selveno.migration.render;

import org.junit.Test;

public class LegacyFilesRedirectServletTest extends WebappTestBase {

    @Test
    public void redirectsLegacyPathToLiveFile() throws Exception {
        assertRedirect("/legacy/files/docs/report.pdf", "/selveno/files/live/sites/siteA/report.pdf");
    }

    @Test
    public void findsLegacyPathHoldingQuote() throws Exception {
        // %27 is the percent-encoded apostrophe, so the lookup must match a quote.
        assertRedirect("/legacy/files/docs/it%27s.pdf", "/selveno/files/live/sites/siteA/quoted.pdf");
    }

    @Test
    public void answers404ForBlankOrUnknownPath() throws Exception {
        assertNotFound("/legacy/files");
        assertNotFound("/legacy/files/docs/unknown.pdf");
    }

}
