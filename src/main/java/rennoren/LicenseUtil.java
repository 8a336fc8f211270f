/*
 * Checks license.lic in RennoRenApp.dataDirectory with the de.schlichtherle license library. It
 * returns the "subdomain" value from the JSON in the license's extra field, or null when the file
 * is missing or any step fails. verifyLicense gives the library an anonymous LicenseParam, which
 * supplies the subject, a preferences node, the public keystore resource with its alias and store
 * password, and the cipher key password. deleteLicense removes the same file.
 */
package rennoren;

import app.error.Json;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

public class LicenseUtil
{  
    private static final String LICENSE_FILE_NAME = "license.lic";
    
    public static String verifyLicense()
    {        
        de.schlichtherle.license.LicenseParam licenseParam = new de.schlichtherle.license.LicenseParam()
        {
            @Override
            public String getSubject()
            {
                // The subject text is built at run time from the long array by the library's
                // string class; the library checks a license against this subject.
                return new de.schlichtherle.util.ObfuscatedString(new long[]{
                    8287613387263501155L,
                    -4525788358176133694L,
                    7020677425780559374L
                    }).toString();
            }

            @Override
            public Preferences getPreferences()
            {
                // The user preference node for RennoRenApp's package.
                return Preferences.userNodeForPackage(RennoRenApp.class);
            }

            @Override
            public de.schlichtherle.license.KeyStoreParam getKeyStoreParam() 
            {
                return new de.schlichtherle.license.KeyStoreParam()
                {
                    @Override
                    public InputStream getStream() throws IOException
                    {
                        return getClass().getResourceAsStream("/rennoren/resources/public.ks");
                    }

                    @Override
                    public String getAlias()
                    {
                        return new de.schlichtherle.util.ObfuscatedString(new long[]{
                            5167042245899682473L,
                            -4458119590429284834L
                            }).toString();
                    }

                    @Override
                    public String getStorePwd()
                    {
                        return new de.schlichtherle.util.ObfuscatedString(new long[]{
                            3941534280393264651L,
                            7775837107950029476L,
                            3326284637310737441L,
                            5021033651156384706L
                            }).toString();
                    }

                    @Override
                    public String getKeyPwd()
                    {
                        // No private-key password is supplied, so this keystore is used here only
                        // for verifying.
                        return null;
                    }
                };
            }
            
            @Override
            public de.schlichtherle.license.CipherParam getCipherParam() 
            {
                return new de.schlichtherle.license.CipherParam()
                {
                    @Override
                    public String getKeyPwd()
                    {
                        // This password must match the one used when the license file was written,
                        // or the library cannot read the file.
                        return new de.schlichtherle.util.ObfuscatedString(new long[]{
                            2760170208760228368L,
                            4854997998875040903L,
                            -2507544659287590913L,
                            8356099581755608402L,
                            4392606073813737202L
                            }).toString();
                    }
                };
            }
        };                  
        
        de.schlichtherle.license.LicenseManager licenseManager = new de.schlichtherle.license.LicenseManager(licenseParam);
        File file = new File(RennoRenApp.dataDirectory + "/" + LICENSE_FILE_NAME);

        // A missing file returns null before any library call and is logged only at debug level.
        if(!file.exists())
        {
            Log.logDebug("License file is missing");
            return null;
        }

        try
        {
            // install checks the license and stores it through the preferences node; verify then
            // checks the stored license again and returns its content.
            licenseManager.install(file);
            LicenseContent content = licenseManager.verify();
            // The extra field's text is parsed as JSON. For an extra of {"subdomain":"abc"}, the
            // method returns "abc".
            String extra = content.getExtra().toString();
            Json json = new Json(extra);
            String subdomain = json.getString("subdomain");
            Log.logDebug("License subdomain: " + subdomain);
            return subdomain;
        }
        catch (Exception e)
        {
            // Any exception from install, verify or the JSON parsing yields null, and nothing is
            // logged.
            return null;
        }
    }
    
    public static void deleteLicense()
    {
        File file = new File(RennoRenApp.dataDirectory + "/" + LICENSE_FILE_NAME);
        // The result of delete is ignored, so a missing or undeletable file is passed over
        // silently.
        file.delete();
    }
}
