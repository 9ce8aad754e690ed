package com.mellavo.datebaoapp;

import org.junit.Test;
import java.security.Security;
import javax.net.ssl.*;

public class StepsScratchTest extends AppTest {
	@Test
	public void scratch() throws Exception {
		for (java.security.Provider p : Security.getProviders()) System.out.println("PROV " + p.getName());
		System.out.println("DEFAULT CTX " + SSLContext.getDefault().getProvider());
		for (String prov : new String[]{"SunJSSE", "Conscrypt"}) {
			try {
				SSLContext c = SSLContext.getInstance("TLS", prov);
				javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((java.security.KeyStore) null);
				c.init(null, tmf.getTrustManagers(), null);
				SSLSocket s = (SSLSocket) c.getSocketFactory().createSocket("m.mellavo.com", 443);
				s.startHandshake();
				System.out.println("HS " + prov + " OK " + s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
				s.close();
			} catch (Exception e) { System.out.println("HS " + prov + " " + e); }
		}
	}
}
