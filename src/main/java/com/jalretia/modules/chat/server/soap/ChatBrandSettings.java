/*
 * Reports whether the current license covers chat, using the license manager to inspect the
 * licensed modules.
 */
package com.jalretia.modules.chat.server.soap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseModule;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.modules.chat.properties.ZxChatProperties;

@Singleton
public class ChatBrandSettings {

                private final ZxChatProperties mChatProperties;
                private final LicenseManager mLicenseManager;

                @Inject
                public ChatBrandSettings(ZxChatProperties chatProperties, LicenseManager licenseManager) {
                        mChatProperties = chatProperties;
                        mLicenseManager = licenseManager;
                }

                /**
                 * Asks for the license on each call, so the answer follows whatever license the
                 * manager currently returns.
                 */
                public boolean isChatLicensed() {

                final License license = mLicenseManager.getLicense();
                boolean chatModuleLicensed = false;
                // The scan stops at the first module that is not free and whose licensed users
                // cover a single user; any such module counts, and an empty module list leaves the
                // result false.
                for (LicenseModule licensedModule : license.getModules()) {
                        if (!licensedModule.isFreeModule()
                                && licensedModule.getLicensedUsers()
                                .areUsersLicensed(1)) {
                                chatModuleLicensed = true;
                                break;
                        }
                }
                return chatModuleLicensed;
        }
}
