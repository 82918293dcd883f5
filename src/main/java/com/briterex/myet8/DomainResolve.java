/*
 * Holds the home domain, read from a system property when the object is made. It can re-read the
 * property on a background thread and reports to the caller only when the value has changed.
 */
package com.briterex.myet8;

/**
 * The lesson site's home domain. It is the shipped domain unless the setting
 * {@value #HOME_DOMAIN_SETTING} (a system property; the start and the tests point it at this
 * machine) names another one.
 */
public class DomainResolve {
    public static final String HOME_DOMAIN_SETTING = "myet.home.domain";
    static final String SHIPPED_HOME_DOMAIN = "www.cnportal.example";

    private String m_strDomain = System.getProperty(HOME_DOMAIN_SETTING, SHIPPED_HOME_DOMAIN);

    public String getDefaultDomain() {
        return m_strDomain;
    }

    /**
     * Looks the setting up again off the UI thread and hands a domain that differs from the one
     * known so far to the caller.
     */
    public void resolveMyETDomain(final DomainResolveInterface callback) {
        final String known = m_strDomain;
        new Thread() {
            @Override
            public void run() {
                String domain = System.getProperty(HOME_DOMAIN_SETTING, SHIPPED_HOME_DOMAIN);
                // The comparison ignores case and uses the value captured before the thread
                // started, so a differently cased spelling counts as no change and the callback
                // does not fire. When it does fire, it runs on this new thread, not the UI thread.
                if (!domain.equalsIgnoreCase(known)) {
                    m_strDomain = domain;
                    callback.didResolveHomeURL(domain);
                }
            }
        }.start();
    }
}
