package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.ServerSettingsStore;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DrawableHelper;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SpannableHelper;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.utilities.UrlDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One organization's server settings, parsed from phonebook XML, built from branding resources, or
 * made for a custom server. The object is also its own IPETheme and is passed between components
 * as a Parcelable.
 */
public class WebServer implements IParcelable, IPEOrganization, IPETheme
{
    /**
     * Static, so one override applies to every instance and to resolveBrandingUrl until it is
     * changed.
     */
    private static String urlOverride;

    public enum ServerType {
        CUSTOM_SERVER_NONE,
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK
    }

    /**
     * The organization's ID.
     */
    private String organizationId;

    /**
     * The organization's name.
     */
    private String organizationName;

    /**
     * The name of the website, if it differs from the branded name.
     */
    private String websiteName;

    /**
     * The website's name from WebServer.MyChartBrandName
     */
    private String myChartBrandName;

    /**
     * The server's URL.
     */
    private String serverUrl;

    /**
     * The image handle URL for the organization.
     */
    private String imageHandle;

    /**
     * The label used for username/userID prompts
     */
    private String loginIdLabel;

    /**
     * The label used for password prompts
     */
    private String loginPwLabel;

    /**
     * The string list of locations served by this WebServer
     */
    private String locations;
    /**
     * The list of locations served by this WebServer
     */
    private String[] allowedLocations;

    /**
     * The country served by this WebServer
     */
    private String country;

    /**
     * The collection of other options specified for this WebServer.
     */
    private HashMap<String, String> options = new HashMap<>();

    /**
     * This field determines if the new home page is used.
     */
    private boolean useNewHomepage = false;

    /**
     * The background color of the login form, stored as an int.
     * Cached for performance. Use the getter getLoginBackgroundColor() instead.
     */
    private int loginBackgroundColor = 0;

    /**
     * The theme color, stored as an int.
     * Cached for performance. Use the getter getThemeColor() instead.
     */
    private int themeColor = 0;

    private String[] mnemonics = null;
    private String signupUrl;
    private String loginUrl;
    private String loginImageUrl = null;
    private String brandLogoUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private String disableSecondaryLogin;
    private String samlLoginDomain;
    private Integer defaultColor;

    /**
     * Banner image to display on the initial login screen.
     */
    private Bitmap loginBanner;

    /**
     * Logo image to display on action bars.
     * Cached for performance.
     */
    private Bitmap actionBarLogo;

    /**
     * Banner backdrop image for the initial login screen.
     */
    private Bitmap loginBackdrop;

    /**
     * Background image to display behind action bars/header.
     * Cached for performance.
     */
    private Bitmap headerBackground;

    /**
     * The organization's allowed hosts.
     */
    private ArrayList<String> allowedHosts = new ArrayList<>();

    /**
     * Cookies to persist after a successful SAML login.
     * Cached for performance.
     */
    private ArrayList<String> samlLoginCookies = new ArrayList<>();

    /**
     * Allowed hosts parsed from the options.
     * Cached for performance.
     */
    private ArrayList<String> parsedAllowedHosts;

    /**
     * This field determines if homepage menus will load or not
     */
    private boolean loadHomepageMenus = true;

    /**
     * This field determines if the review card will display in the mychart work flow.
     */
    private boolean turnOffMobileAppReviewCard = false;

    // Key used to store the saved username
    private static final String KEY_SAVED_USERNAME = "Preference_UserName";

    // Key used to store whether to store the username or not
    private static final String KEY_SAVE_USERNAME = "Preference_SaveUsername";

    // Key used to store whether last login was saml or not
    private static final String KEY_IS_SAML_LOGIN = "isSamlLogin";

    private static final String IDENTIFIER_CUSTOM_SERVER = "CUSTOMSERVERORGID";


    @Override
    public String getBaseImageUrlPath() {
        return ServerSettingsStore.getBaseImagePath();
    }

    @Override
    public void getBrandHeader(final Context context, final IImageLoaderListener imageListener) {
        // Without a header URL, the bundled header bitmap goes to the listener at once, with null
        // as the second argument. The URL is copied into a final local for the anonymous data
        // source.
        if (StringUtils.isNullOrWhiteSpace(getBrandHeaderUrl())) {
            imageListener.onImageLoaded(new BitmapDrawable(context.getResources(), getHeaderBackground(context)), null);
        } else {
            final String headerUrl = getBrandHeaderUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return headerUrl;
                }
            }, imageListener);
        }
    }

    @Override
    public void getBrandLogo(final Context context, final IImageLoaderListener imageListener, boolean isDarkTheme) {
        // Same fallback as getBrandHeader, using the action bar logo for the given theme.
        if (StringUtils.isNullOrWhiteSpace(getBrandLogoUrl())) {
            imageListener.onImageLoaded(new BitmapDrawable(context.getResources(), getActionBarLogo(context, isDarkTheme)), null);
        } else {
            final String logoUrl = getBrandLogoUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return logoUrl;
                }
            }, imageListener);
        }
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color) {
        return ServerSettingsStore.getBrandedColor(context, color);
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringKey) {
        // Maps the organization string key to an AccessErrorType before resolving it.
        AccessErrorHelper.AccessErrorType stringType = AccessErrorHelper.AccessErrorType.getStringType(stringKey);
        return AccessErrorHelper.resolveString(context, stringType);
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringKey, Map<String, String> replacements) {
        AccessErrorHelper.AccessErrorType stringType = AccessErrorHelper.AccessErrorType.getStringType(stringKey);
        return AccessErrorHelper.resolveString(context, stringType, replacements);
    }

    boolean hasLoginUrl(Context context) {
        return !StringChecks.isEmpty(getLoginUrl(context));
    }

    @Override
    public IPETheme getTheme() {
        return this;
    }

    boolean isSaveUsernameEnabled() {
        return KeyValueStore.getBoolean(getSaveUsernameKey(), false);
    }

    void setSaveUsernameEnabled(boolean saveUsername) {
        KeyValueStore.putBoolean(getSaveUsernameKey(), saveUsername);
    }

    public boolean isTurnOffMobileAppReviewCard() {
        return this.turnOffMobileAppReviewCard;
    }

    /**
     * Returns whether the new homepage should be used. Only self-submitted apps use it.
     */
    public boolean shouldUseNewHomepage() {
        // The new homepage needs all three: a self-submitted app, the HOME_PAGE feature and the
        // server flag. HOME_PAGE itself also accepts the server flag in place of UseHomePage.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return isFeatureAvailable(SupportedFeature.HOME_PAGE) && useNewHomepage;
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Features not listed here are reported unavailable.
        // LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT shares the HomePage flag.
        switch (feature) {
            case HOME_PAGE:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.HomePage) &&
                        (AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.UseHomePage) ||
                                isUseNewHomepage());
            case PROBLEM_LIST:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.EDUCATION);
            case SHARE_EVERYWHERE:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.MYC3_NOTIFICATION_SETTINGS);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.MYCVC_TIMEZONE_CUSTOMIZATION);
            case PROVIDER_PHOTOS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientPreference.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.H2G_ENABLED);
            case HAPPENING_SOON:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.HAPPENING_SOON);
            case TEST_RESULTS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientPreference.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientPreference.CLINICAL_INFO);
            case PATIENT_FRIENDLY_NAME:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientPreference.PATIENT_FRIENDLY_NAME);
            case H2G_ACTIONS:
                return AppConfig.isH2GActionsEnabled();
            case TO_DO:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.TODO);
            case TO_DO_PROGRESS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.TODO_PROGRESS);
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.TREATMENT_TEAM);
            case TREATMENT_TEAM:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.TREATMENT_TEAM);
            case CARETEAM_SCHEDULING:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.CARETEAM_SCHEDULING);
            case MYC3_PERSONALIZATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.MARK_HMTOPIC_COMPLETE);
            case MO_DIRECT_URL:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.MO_DIRECT_URL);
            case MOBILE_OPTIMIZED_WEB:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MobileFeature.MobileOptimizedWeb);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.AccountFeature.NPP_MOBILE_OPTIMIZED_JUMP);
            case TWO_FACTOR_OPT_IN:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.TwoFactorOptIn);
            case HM_SCHEDULING:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.HMScheduling);
            case PANEL_APPOINTMENTS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.PANEL_APPOINTMENTS);
            case PATIENT_CREATED_TASK:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.Patient_Created_Task);
            case PATIENT_ENTERED_FLOWSHEETS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.FlowsheetFeature.PatientEnteredFlowsheets);
            case MO_MESSAGES:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.MO_MESSAGES);
            case MO_SHORTCUT_PERSONALIZATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.MO_SHORTCUT_PERSONALIZATION);
            case EXPLORE_MORE_AUDITING:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.EXPLORE_MORE_AUDITING);
            case COVID_STATUS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.MO_TO_DO_CHANGE_DETAILS);
            case BRANDING_PATHS_LOOKUP:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.BRANDING_PATHS_LOOKUP);
            case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.MessageFeature.TO_DO_PERSISTENT_QUESTIONNAIRES);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.HOW_TO_VIDEOS);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.HomePage);
            case MO_PERSONAL_INFORMATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.MO_PERSONAL_INFORMATION);
            case EMMI_EDUCATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.EMMI_EDUCATION);
            case COVID_PDF:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.MO_IMMUNIZATIONS);
            case COVID_REGISTRY_QUERY:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return AppConfig.isFeatureEnabled(AuthenticateResponse.PatientFeature.COVID_VACCINE_RECONCILIATION);
            default:
                return false;
        }
    }

    public boolean isSecondaryLoginDisabled() {
        // Cached after the first call. "1", or "true" in any case, means disabled.
        if (disableSecondaryLogin == null) {
            disableSecondaryLogin = (getOptions().containsKey("DISABLESECONDARYLOGIN") ? getOptions().get("DISABLESECONDARYLOGIN") : "false");
        }

        return disableSecondaryLogin.equals("1") || disableSecondaryLogin.equalsIgnoreCase("true");
    }

    void storeUsername(String username) {
        // Stores only while saving is enabled. Turning saving off does not remove a stored name;
        // clearStoredUsername does.
        if (isSaveUsernameEnabled()) {
            KeyValueStore.put(getUsernameKey(), username);
        }
    }

    void clearStoredUsername() {
        KeyValueStore.remove(getUsernameKey());
    }

    void clearSaveUsername() {
        KeyValueStore.remove(getSaveUsernameKey());
    }

    /**
     * Use this string to uniquely identify an abstract object which implements IPETheme
     */
    @Override
    public String getIdentifier() {
        return organizationId;
    }

    /**
     * Returns the branded MyChart name
     */
    @Override
    public String getMyChartBrandName() {
        return myChartBrandName;
    }

    /**
     * Returns the organization allowed hosts
     */
    @Override
    public ArrayList<String> getOrganizationAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Gets the list of cookies we should persist after a successful saml login
     */
    @Override
    public ArrayList<String> getSamlLoginCookiesToPersist() {
        // An empty list is parsed again from SAMLLOGINCOOKIESTOPERSIST on each call. Entries are
        // trimmed, and an empty entry between two commas is kept as "". The cached list itself is
        // returned to callers.
        if (samlLoginCookies == null || samlLoginCookies.isEmpty()) {
            String cookies = (options.containsKey("SAMLLOGINCOOKIESTOPERSIST") ? options.get("SAMLLOGINCOOKIESTOPERSIST") : "");
            if (!StringUtils.isNullOrWhiteSpace(cookies)) {
                    ArrayList<String> parsedCookies = new ArrayList<>(Arrays.asList(cookies.split(",")));
                    for (String cookie : parsedCookies) {
                        samlLoginCookies.add(cookie.trim());
                    }
            }
        }

        return samlLoginCookies;
    }

    /**
     * Gets the single saml login domain for which we should attempt to persist cookies after a
     * successful saml login.
     */
    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        if (samlLoginDomain == null) {
            samlLoginDomain = (options.containsKey("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") ? options.get("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") : "");
        }

        return samlLoginDomain;
    }

    /**
     * Returns the branded MyChart Website Name if it differs
     */
    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    /**
     * Returns the key to access the saved username.
     *
     * @return The saved username key. This key is specific to an organization.
     */
    private String getUsernameKey() {
        // Keys end with the organization ID, so each organization keeps its own saved username and
        // setting.
        return KEY_SAVED_USERNAME + getOrganizationId();
    }

    /**
     * Returns the key to access whether the username should be saved
     *
     * @return The save username key. This key is specific to an organization.
     */
    private String getSaveUsernameKey() {
        return KEY_SAVE_USERNAME + getOrganizationId();
    }

    /**
     * Get the username that was stored
     *
     * @return The stored username value
     */
    String getStoredUsername() {
        return KeyValueStore.getString(getUsernameKey(), "");
    }

    /**
     * Gets the decoded version of the server base URL.
     *
     * @return The decoded version of the server base URL.
     */
    public String getDecodedServerUrl() {
        if (serverUrl != null) {
            return UrlDecoder.decodeUrl(serverUrl);
        }

        return "";
    }

    /**
     * Gets the default color for the organization.
     */
    public Integer getDefaultColor() {
        if (defaultColor == null) {
            // Integer.valueOf expects a decimal integer and throws NumberFormatException
            // otherwise. An absent option gives 0.
            defaultColor = (getOptions().containsKey("DEFAULTCOLOR") ? Integer.valueOf(getOptions().get("DEFAULTCOLOR")) : 0);
        }

        return defaultColor;
    }

    /**
     * Resolves a "./" relative link against the custom server when it points to a phonebook XML.
     */
    private String resolvePhonebookUrl(String link) {
        // Only "./" links are rewritten, and only while the custom server is a phonebook. They
        // take scheme and authority from the stored custom server and keep their own path. Any
        // other value, including null, is returned unchanged.
        if (link != null && link.startsWith("./") && getServerType() == ServerType.CUSTOM_SERVER_PHONEBOOK) {
            Uri customServer = Uri.parse(KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer));
            Uri.Builder newUri = Uri.parse(link).buildUpon();
            newUri.scheme(customServer.getScheme());
            newUri.authority(customServer.getAuthority());
            return newUri.build().toString();
        }
        return link;
    }

    /**
     * Gets the URL for the password recovery website.
     *
     * @return The URL for the password recovery website.
     */
    public String getPasswordRecoveryUrl() {
        // null means not yet read, and an absent option is cached as "". A "./" link is resolved
        // once, against the server type at that moment. The username recovery and signup getters
        // follow the same rule.
        if (passwordRecoveryUrl == null) {
            passwordRecoveryUrl = options.containsKey("PASSWORDRECOVERYURL") ? options.get("PASSWORDRECOVERYURL") : "";
            passwordRecoveryUrl = resolvePhonebookUrl(passwordRecoveryUrl);
        }

        return passwordRecoveryUrl;
    }

    /**
     * Gets the URL for the username recovery website.
     *
     * @return The URL for the username recovery website.
     */
    public String getUsernameRecoveryUrl() {
        if (usernameRecoveryUrl == null) {
            usernameRecoveryUrl = options.containsKey("USERNAMERECOVERYURL") ? options.get("USERNAMERECOVERYURL") : "";
            usernameRecoveryUrl = resolvePhonebookUrl(usernameRecoveryUrl);
        }

        return usernameRecoveryUrl;
    }

    /**
     * Returns the URL for the signup website.
     *
     * @return The URL for the signup website.
     */
    public String getSignupUrl() {
        if (signupUrl == null) {
            signupUrl = options.containsKey("SIGNUPURL") ? options.get("SIGNUPURL") : "";
            signupUrl = resolvePhonebookUrl(signupUrl);
        }

        return signupUrl;
    }

    /**
     * Returns the branded header background Url
     *
     * @return The branded header background URL.
     */
    public String getBrandHeaderUrl() {
        return ServerSettingsStore.getHeaderUrl();
    }

    /**
     * Returns the background color of the login form.
     * <b>Cached for performance.</b>
     */
    public int getLoginBackgroundColor() {
        // 0 means "not yet computed", so a color that parses to 0 is parsed again on every call.
        // Without LOGINBGCOLOR the result is opaque white.
        if (loginBackgroundColor == 0) {
            if (getOptions().containsKey("LOGINBGCOLOR")) {
                loginBackgroundColor = SpannableHelper.parseColor(getOptions().get("LOGINBGCOLOR"));
            } else {
                loginBackgroundColor = Color.WHITE;
            }
        }

        return loginBackgroundColor;
    }

    /**
     * Returns the theme color.
     * <b>Cached for performance.</b>
     */
    public int getThemeColor() {
        // Same caching rule as getLoginBackgroundColor, with white as the default.
        if (themeColor == 0) {
            if (getOptions().containsKey("THEMECOLOR")) {
                themeColor = SpannableHelper.parseColor(getOptions().get("THEMECOLOR"));
            } else {
                themeColor = Color.WHITE;
            }
        }

        return themeColor;
    }

    /**
     * Sets the image handle URL.
     *
     * @param url The image handle URL.
     */
    private void setImageHandle(String url) {
        this.imageHandle = resolvePhonebookUrl(url);
    }

    /**
     * Gets the image handle URL.
     *
     * @return The image handle URL.
     */
    public String getImageHandle() {
        return imageHandle;
    }

    /**
     * Returns the branded logo url for the organization
     *
     * @return The default value, or the organizations logo
     */
    public String getBrandLogoUrl() {
        if (brandLogoUrl == null) {
            brandLogoUrl = getOptions().containsKey("BRANDLOGOURL") ? getOptions().get("BRANDLOGOURL") : "";
        }

        // if we have branding set bath path the brand logo path, use it.
        if (!StringUtils.isNullOrWhiteSpace(ServerSettingsStore.getBaseImagePath())
                && !StringUtils.isNullOrWhiteSpace(AppConfig.getInstance().getBrandLogoPath())) {
            // The base path and the logo path are joined with no separator added. When both are
            // set, this replaces the cached value on every call, whatever BRANDLOGOURL holds.
            brandLogoUrl = ServerSettingsStore.getBaseImagePath() + AppConfig.getInstance().getBrandLogoPath();
        }

        return brandLogoUrl;
    }



    /**
     * Gets the specific login image for this WebServer, or returns the default (the image from the
     * image handle), if no login image is specified.
     *
     * @return The specific login image for this WebServer, or the default (the image from the image
     * handle), if no login image is specified for this WebServer
     */
    public String getLoginImageUrl() {
        if (loginImageUrl == null) {
            // Falls back to the image handle when LOGINIMAGEURL is absent. A null handle leaves
            // this null, so the lookup repeats on the next call.
            loginImageUrl = getOptions().containsKey("LOGINIMAGEURL") ? getOptions().get("LOGINIMAGEURL")
                    : getImageHandle();
            loginImageUrl = resolvePhonebookUrl(loginImageUrl);
        }

        return this.loginImageUrl;
    }

    /**
     * Gets the URL for custom login page.
     *
     * @param context The context necessary for building the URL.
     * @return The URL for custom login page.
     */
    public String getLoginUrl(Context context) {
        if (loginUrl == null) {
            loginUrl = getOptions().containsKey("ANDROIDCUSTOMLOGIN") ? getOptions().get("ANDROIDCUSTOMLOGIN")
                    : "";
            loginUrl = resolvePhonebookUrl(loginUrl);
        }

        // Append params for SAML login url
        if (isSamlLogin(organizationId)) {
            // Auth parameters are added on every call and never stored. The cached loginUrl stays
            // the raw option value.
            return appendAuthParams(context, loginUrl);
        }

        return loginUrl;
    }

    /**
     * Gets the proper username label for a WebServer.
     *
     * @param context The context from which to pull the default username label
     * @return The label used to identify the username
     */
    public String getUsernameLabel(Context context) {
        // A blank label falls back to the bundled string.
        if (StringUtils.isNullOrWhiteSpace(loginIdLabel)) {
            return context.getString(R.string.wp_login_username);
        }

        return loginIdLabel;
    }

    /**
     * Sets the label used to identify the username
     *
     * @param loginIdLabel The username label
     */
    private void setLoginIdLabel(String loginIdLabel) {
        this.loginIdLabel = loginIdLabel;
    }

    /**
     * Gets the proper password label for a WebServer.
     *
     * @param context The context from which to pull the default password label
     * @return The label used to identify the password
     */
    public String getLoginPwLabel(Context context) {
        if (StringUtils.isNullOrWhiteSpace(loginPwLabel)) {
            return context.getString(R.string.wp_login_password);
        }

        return loginPwLabel;
    }

    /**
     * Sets the label used to identify the password
     *
     * @param loginPwLabel The password label
     */
    private void setLoginPwLabel(String loginPwLabel) {
        this.loginPwLabel = loginPwLabel;
    }

    /**
     * Gets the country for this WebServer.
     *
     * @return the country served by this WebServer
     */
    public String getCountry() {
        // A blank or unset country reports "US".
        if (!StringUtils.isNullOrWhiteSpace(country)) {
            return country;
        }

        return "US";
    }

    private void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gets a comma-separated list of locations served by this WebServer.
     *
     * @return a comma-separated list of locations served by this WebServer.
     */
    private String getLocationsString() {
        return locations;
    }

    /**
     * Gets the the list of Locations supported by this WebServer.
     *
     * @return the locations supported by this WebServer
     */
    public String[] getAllowedLocations() {
        return allowedLocations;
    }

    /**
     * Sets the String representation and the array of allowed locations on the WebServer
     *
     * @param allowedLocations List of Locations the WebServer can access.
     */
    private void setLocations(String allowedLocations) {
        // Entries are trimmed. Blank input leaves locations as "" and allowedLocations as null,
        // not an empty array.
        if (!StringUtils.isNullOrWhiteSpace(allowedLocations)) {
            this.locations = allowedLocations;
            this.allowedLocations = allowedLocations.split(",");
            for (int i = 0, len = this.allowedLocations.length; i < len; i++) {
                this.allowedLocations[i] = this.allowedLocations[i].trim();
            }
        } else {
            this.locations = "";
            this.allowedLocations = null;
        }
    }

    /**
     * Return mnemonic strings for this webserver that should be used to match it during server searches.
     *
     * @return a collection of strings that should match this server
     */
    private String[] getMnemonics() {
        if (mnemonics == null) {
            // split takes a regex, so the pipe is escaped. Without the option, the single empty
            // entry always yields NO_MATCH.
            mnemonics = getOptions().containsKey("MNEMONICS") ? getOptions().get("MNEMONICS").split("\\|") : new String[] {""};
        }

        return mnemonics;
    }

    /**
     * Returns how well this server matches the given search string.
     *
     * @return How well this server matches the given search string
     */
    MatchType matchSearch(final String searchString) {
        // Fields are tried in a fixed order: name, brand name, locations, mnemonics. The first
        // field with any match decides, even if a later field would match better.
        MatchType returnType = matchLevel(searchString, getOrganizationName());
        if (returnType != MatchType.NO_MATCH) {
            return returnType;
        }
        returnType = matchLevel(searchString, getMyChartBrandName());
        if (returnType != MatchType.NO_MATCH) {
            return returnType;
        }
        returnType = matchLevel(searchString, getLocationsString());
        if (returnType != MatchType.NO_MATCH) {
            return returnType;
        }
        for (String mnemonic : getMnemonics()) {
            returnType = matchLevel(searchString, mnemonic);
            if (returnType != MatchType.NO_MATCH) {
                return returnType;
            }
        }
        return returnType;
    }

    /**
     * Matches what the user is typing against two strings of the phonebook attributes(namely name and mychart brand name)
     *
     * @param searchString the string that is being compared to the phonebook attributes
     * @param otherString  the phonebook attribute that is being compared
     * @return How well this attribute matches given search string
     */
    private static MatchType matchLevel(final String searchString, final String otherString) {
        if(StringChecks.isEmpty(searchString) || StringChecks.isEmpty(otherString)) {
            return MatchType.NO_MATCH;
        }
        else if (searchString.split(" ").length == 1 || !otherString.toUpperCase(Locale.US).contains(searchString.toUpperCase(Locale.US))) {
            String[] searchArray = searchString.toUpperCase(Locale.US).split(" ");
            // Words are tried in order and the first hit decides, so an earlier partial hit beats
            // a later full-word hit. Against "St Mary Hospital", "ho mary" gives
            // PARTIAL_WORD_MATCH through "Hospital".
            for (String string : searchArray) {
                // Pattern.quote keeps regex characters in the typed text literal. (?i) and \b make
                // this a case-insensitive whole-word test.
                if (Pattern.compile("(?i)\\b" + Pattern.quote(string) + "\\b").matcher(otherString).find()) {
                    return MatchType.FULL_WORD_MATCH;
                } else if (otherString.toUpperCase(Locale.US).contains(string.toUpperCase(Locale.US))) {
                    return MatchType.PARTIAL_WORD_MATCH;
                }
            }
            return MatchType.NO_MATCH;
        }
        return MatchType.EXACT_MATCH;
    }

    /**
     * Sets organization ID for this WebServer.
     *
     * @param id The organization ID to set.
     */
    private void setOrganizationId(String id) {
        this.organizationId = id;
    }

    /**
     * Gets the organization ID for this WebServer.
     *
     * @return The organization ID for this WebServer
     */
    public String getOrganizationId() {
        return this.organizationId;
    }

    /**
     * Sets name for this Org Server.
     *
     * @param name The name of the Org Server to set.
     */
    private void setOrganizationName(String name) {
        this.organizationName = name;
    }

    /**
     * Gets the organization name for this Org Server.
     *
     * @return The organization name for this Org Server
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Sets website name for this Org Server.
     *
     * @param websiteName The name of the Org Server Website to set.
     */
    private void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    /**
     * Sets myChartBrandName for this WebServer.
     *
     * @param myChartBrandName The myChartBrandName of the WebServer to set.
     */
    private void setMyChartBrandName(String myChartBrandName) {
        this.myChartBrandName = myChartBrandName;
    }

    /**
     * Sets the server's URL.
     *
     * @param url The URL to set.
     */
    private void setServerUrl(String url) {
        this.serverUrl = resolvePhonebookUrl(url);
    }

    /**
     * Gets the other options specified for this WebServer.
     *
     * @return The collection of other options specified for this WebServer.
     */
    public HashMap<String, String> getOptions() {
        // Returns the live map. Values already derived and cached from it are not refreshed after
        // it changes.
        return options;
    }

    /**
     * Sets the other options specified for this WebServer.
     *
     * @param options The collection of other options specified for this WebServer.
     */
    private void setOptions(HashMap<String, String> options) {
        this.options = options;
    }

    /**
     * Sets the useNewHomepage value based on a (likely) boolean-type string
     *
     * @param value The "boolean" string representing if the homepage is enabled
     */
    private void setUseNewHomepageFromString(String value) {
        // Blank input leaves the flag unchanged. Otherwise only "true", in any case, sets it.
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return;
        }
        setUseNewHomepage(Boolean.parseBoolean(value));
    }

    /**
     * This field determines if the new home page is used.
     */
    public boolean isUseNewHomepage() {
        return this.useNewHomepage;
    }

    /**
     * Sets whether or not the new homepage is used.
     *
     * @param useNewHomepage Flag indicating the new homepage should be used
     */
    private void setUseNewHomepage(boolean useNewHomepage) {
        this.useNewHomepage = useNewHomepage;
    }

    /**
     * Sets whether homepage menus will load or not
     *
     * @param loadHomepageMenus Flag indicating if homepage menus should load
     */
    private void setLoadHomepageMenus(boolean loadHomepageMenus) {
        this.loadHomepageMenus = loadHomepageMenus;
    }

    /**
     * Sets turnOffMobileAppReviewCard from a boolean-type string.
     */
    public void setTurnOffReviewCardFlag(String value) {
        // Same parsing rule as setUseNewHomepageFromString.
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return;
        }
        setTurnOffMobileAppReviewCard(Boolean.parseBoolean(value));
    }

    /**
     * Returns whether homepage menus will load or not.
     */
    public boolean isLoadHomepageMenus() {
        return this.loadHomepageMenus;
    }

    /**
     * Whether the signed-in user's home-page menus have loaded.
     */
    public boolean areMenusLoaded() {
        return MenusLiveModel.getLoadedMenus().length > 0;
    }

    /**
     * Returns the header background image for the background of the branded action bar/header.
     * <b>Cached for performance.</b>
     */
    public Bitmap getHeaderBackground(Context context) {
        if (headerBackground == null) {
            // The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
            headerBackground = ((BitmapDrawable) DrawableHelper.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }

        return headerBackground;
    }

    /**
     * Returns the banner image shown on the initial login screen.
     */
    public Bitmap getLoginBanner() {
        return this.loginBanner;
    }

    /**
     * Returns the logo shown on the action bar.
     * <b>Cached for performance.</b>
     */
    public Bitmap getActionBarLogo(Context context, boolean isDarkTheme) {
        // The first call's isDarkTheme decides the cached logo; later calls get it whatever flag
        // they pass. Branded apps use one logo for both themes.
        if (actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()) {
                this.actionBarLogo = ((BitmapDrawable)context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
            }
            else {
                this.actionBarLogo = ((BitmapDrawable)context.getDrawable(isDarkTheme ? R.drawable.wp_actionbar_logo_dark : R.drawable.wp_actionbar_logo_light)).getBitmap();
            }
        }

        return this.actionBarLogo;
    }

    /**
     * Sets the banner image shown on the initial login screen.
     *
     * @param loginBanner The banner image shown on the initial login screen.
     */
    public void setLoginBanner(Bitmap loginBanner) {
        this.loginBanner = loginBanner;
    }

    /**
     * Returns the banner backdrop image shown on the initial login screen.
     */
    Bitmap getLoginBackdrop() {
        return this.loginBackdrop;
    }

    /**
     * Sets the banner backdrop image shown on the initial login screen.
     *
     * @param loginBackdrop The banner backdrop image.
     */
    void setLoginBackdrop(Bitmap loginBackdrop) {
        this.loginBackdrop = loginBackdrop;
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        if (!MyChartManager.isBrandedApp()) {
            return false;
        }

        // Looked up by name, so the resource may be absent from the app.
        int id = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
        // 0 means the resource is not defined
        if (id == 0) {
            return false;
        }

        return context.getResources().getBoolean(id);
    }

    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }

        // Read through R.bool directly, so this resource must exist.
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    /**
     * Reads this server's fields from the XML element that ends with the given tag.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Starts on the event after the opening tag and stops at endTag. Unknown tags are skipped,
        // and a tag that appears twice overwrites the earlier value.
        int eventType = parser.next();
        while (JsonUtil.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                // OrgID is tested outside the else-if chain below. A tag has only one name, so it
                // still matches at most one branch.
                if (tag.equalsIgnoreCase("OrgID")) {
                    setOrganizationId(parser.nextText());
                }
                if (tag.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (tag.equalsIgnoreCase("name")) {
                    setOrganizationName(parser.nextText());
                } else if (tag.equalsIgnoreCase("MyChartBrandName")) {
                    setMyChartBrandName(parser.nextText());
                } else if (tag.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (tag.equalsIgnoreCase("url")) {
                    setServerUrl(parser.nextText());
                } else if (tag.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (tag.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (tag.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPwLabel(parser.nextText());
                } else if (tag.equalsIgnoreCase("ArrayOfOptions")) {
                    // Options are read into the existing map, and the two flags are derived from
                    // it right after. A later tag cannot change them. A flag turns on only for
                    // "true" in any case, "1" or other text turns it off, and a blank value leaves
                    // the current setting.
                    JsonUtil.readMap("ArrayOfOptions", "key", "value", parser, options);
                    //Base on the options, set new homepage enabled
                    if (options.containsKey("USENEWHOMEPAGE")) {
                        setUseNewHomepageFromString(options.get("USENEWHOMEPAGE"));
                    }
                    if (options.containsKey("TURNOFFARCARD")) {
                        setTurnOffReviewCardFlag(options.get("TURNOFFARCARD"));
                    }
                } else if (tag.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so a subclass instance never equals a WebServer. Only organizationId
        // counts: two servers with the same ID but different URLs are equal.
        if (WebServer.class != obj.getClass())
            return false;
        WebServer other = (WebServer) obj;
        if (getOrganizationId() == null) {
            if (other.getOrganizationId() != null)
                return false;
        } else if (!getOrganizationId().equals(other.getOrganizationId()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null ID hashes to 31, consistent with equals treating two null IDs as equal.
        return 31 + (organizationId == null ? 0 : organizationId.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in WebServer(Parcel) field for field. Country,
        // loadHomepageMenus, the bitmaps and all lazily cached values are not written. After
        // unparcelling they hold defaults, and the lazy ones are rebuilt from options.
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(websiteName);
        dest.writeString(myChartBrandName);
        dest.writeString(serverUrl);
        dest.writeString(imageHandle);
        dest.writeString(loginIdLabel);
        dest.writeString(loginPwLabel);
        dest.writeString(locations);
        dest.writeSerializable(options);
        dest.writeStringList(allowedHosts);

        // Fixed length of two; the reading constructor allocates the same size.
        boolean[] boolArray = new boolean[2];
        boolArray[0] = this.useNewHomepage;
        boolArray[1] = this.turnOffMobileAppReviewCard;
        dest.writeBooleanArray(boolArray);
    }

    public static final Parcelable.Creator<WebServer> CREATOR =
            new Parcelable.Creator<WebServer>() {

                @Override
                public WebServer createFromParcel(Parcel source) {
                    return new WebServer(source);
                }

                @Override
                public WebServer[] newArray(int size) {
                    return new WebServer[size];
                }
            };

    public WebServer() {

    }

    /**
     * serverUrl and imageHandle were already passed through resolvePhonebookUrl before writing, so
     * they are assigned directly. Locations go through setLocations to rebuild allowedLocations.
     */
    public WebServer(Parcel source) {
        organizationId = source.readString();
        organizationName = source.readString();
        websiteName = source.readString();
        myChartBrandName = source.readString();
        serverUrl = source.readString();
        imageHandle = source.readString();
        loginIdLabel = source.readString();
        loginPwLabel = source.readString();
        setLocations(source.readString());
        options = (HashMap<String, String>) source.readSerializable();
        // Reads into the list the field already holds, which starts empty.
        source.readStringList(allowedHosts);

        boolean[] boolArray = new boolean[2];
        source.readBooleanArray(boolArray);
        this.useNewHomepage = boolArray[0];
        this.turnOffMobileAppReviewCard = boolArray[1];
    }

    enum MatchType {
        NO_MATCH,                // Does not match anything
        EXACT_MATCH,                        // Contains the whole search string case-insensitively
        FULL_WORD_MATCH,                    // Matches a whole word case-insensitively
        PARTIAL_WORD_MATCH                // Contains a search word as part of another word case-insensitively
    }

    /**
     * Returns an instance of a branded webserver.
     */
    public static WebServer createBrandedServer(Context context) {
        // Returns null for apps that are not branded; createCustomServer covers the other case.
        // Resource strings are trimmed before use.
        Resources resources = context.getResources();
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }

        WebServer server = new WebServer();
        String orgString = context.getString(R.string.Branding_OrganizationID).trim();
        if (orgString.isEmpty()) {
            // An empty organization ID falls back to the self-submitted identifier
            orgString = "self-submitted";
        }

        server.setOrganizationId(orgString);
        server.setOrganizationName(context.getString(R.string.Branding_OrganizationName)
                .trim());
        server.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName)
                .trim());

        Bitmap loginBanner = ((BitmapDrawable) DrawableHelper.getDrawable(context,
                R.drawable.branding_login_banner)).getBitmap();
        server.setLoginBanner(loginBanner);
        // The same bitmap serves as both banner and backdrop.
        server.setLoginBackdrop(loginBanner);

        server.setImageHandle("");
        server.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint)
                .trim());
        server.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint)
                .trim());

        // For the branded server the URL comes from the override, the custom web server or the
        // Branding_URL resource, in that order.
        server.setServerUrl(WebServer.resolveBrandingUrl(context));

        String websiteName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringChecks.isEmpty(websiteName)) {
            server.setWebsiteName(websiteName);
        }

        HashMap<String, String> options = new HashMap<>();
        String customLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
        options.put("ANDROIDCUSTOMLOGIN", customLoginUrl);
        // Set directly, so this server skips the lazy lookup and resolvePhonebookUrl in
        // getLoginUrl. The ANDROIDCUSTOMLOGIN copy lets a parcelled copy rebuild the value.
        server.loginUrl = customLoginUrl;

        String[] allowedHostsArray = resources.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList<String> parsedHosts = new ArrayList<>(allowedHostsArray.length);
        Collections.addAll(parsedHosts, allowedHostsArray);
        // The hosts are also stored as the comma-joined ANDROIDALLOWEDHOSTS option because options
        // are parcelled and parsedAllowedHosts is not. After unparcelling, getAllowedHostsList
        // rebuilds the list from the option. Example: "a.org" and "b.org" become "a.org,b.org".
        server.parsedAllowedHosts = parsedHosts;
        if (parsedHosts.size() > 0) {
            // Construct the allowed hosts string as a csv string
            StringBuilder allowedHostsAsOptionString = new StringBuilder(parsedHosts.get(0));
            for (int i = 1; i < parsedHosts.size(); i++) {
                allowedHostsAsOptionString.append(",");
                allowedHostsAsOptionString.append(parsedHosts.get(i));
            }
            options.put("ANDROIDALLOWEDHOSTS", allowedHostsAsOptionString.toString());
        }

        // Add Allowed languages
        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages)
                .trim();
        // ALLOWEDLANGUAGES is always present, set to "en" when the resource is blank.
        // DEFAULTLANGUAGE, FORMATTERLOCALE and the URL options are left out when blank.
        if (allowedLanguages.length() > 0) {
            options.put("ALLOWEDLANGUAGES", allowedLanguages);
        }
        else {
            options.put("ALLOWEDLANGUAGES", "en");
        }

        // Add Default Languages
        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (defaultLanguage.length() > 0) {
            options.put("DEFAULTLANGUAGE", defaultLanguage);
        }

        // Add Formatting Locale
        String formatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (formatterLocale.length() > 0) {
            options.put("FORMATTERLOCALE", formatterLocale);
        }

        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            options.put("DISABLESECONDARYLOGIN", "true");
        }

        String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (signupUrl.length() > 0) {
            options.put("SIGNUPURL", signupUrl);
        }

        // Add Password/Username URLs
        String passwordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL)
                .trim();
        if (passwordRecoveryUrl.length() > 0) {
            options.put("PASSWORDRECOVERYURL", passwordRecoveryUrl);
        }

        String usernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL)
                .trim();
        if (usernameRecoveryUrl.length() > 0) {
            options.put("USERNAMERECOVERYURL", usernameRecoveryUrl);
        }

        try {
            // Example: a resource value 0x00336699 becomes 0xFF336699 and is stored in options as
            // "ff336699". An opaque color is never 0, so getLoginBackgroundColor will not treat it
            // as unset.
            server.loginBackgroundColor = resources.getColor(R.color.Branding_LoginBackground);
            // Add alpha to color because otherwise it would be treated as transparent black
            server.loginBackgroundColor |= 0xFF000000;
        }
        catch (Resources.NotFoundException resourceNotFound) {
            server.loginBackgroundColor = Color.WHITE;
        }
        options.put("LOGINBGCOLOR", Integer.toHexString(server.loginBackgroundColor));

        try {
            // Same alpha handling as the login background. Opaque white is the fallback when the
            // resource is missing.
            server.themeColor = resources.getColor(R.color.Branding_ThemeColor);
            // Add alpha to color because otherwise it would be treated as transparent black
            server.themeColor |= 0xFF000000;
        }
        catch (Resources.NotFoundException resourceNotFound) {
            server.themeColor = Color.WHITE;
        }
        options.put("THEMECOLOR", Integer.toHexString(server.themeColor));

        // setOptions runs before LocaleUtil.applyLocale, so the server it receives already holds
        // the language and locale options.
        server.setOptions(options);

        // Set the new locale based on the branding values.
        LocaleUtil.applyLocale(server, resources);

        boolean useNewHomepage = context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage);
        server.setUseNewHomepage(useNewHomepage);

        boolean loadHomepageMenus = context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus);
        server.setLoadHomepageMenus(loadHomepageMenus);

        boolean turnOffMobileAppReviewCard = context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card);
        server.setTurnOffMobileAppReviewCard(turnOffMobileAppReviewCard);

        return server;
    }

    public void setTurnOffMobileAppReviewCard(boolean turnOffMobileAppReviewCard) {
        this.turnOffMobileAppReviewCard = turnOffMobileAppReviewCard;
    }

    public void setAllowedHosts(ArrayList<String> allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

    public Collection<? extends String> getAllowedHostsList() {
        // Check and parse the options allowed hosts
        if (parsedAllowedHosts == null) {
            parsedAllowedHosts = new ArrayList<>(0);
            String allowedHostsString = getOptions().containsKey("ANDROIDALLOWEDHOSTS") ? getOptions().get("ANDROIDALLOWEDHOSTS") : "";
            if (!StringUtils.isNullOrWhiteSpace(allowedHostsString)) {
                String[] hosts = allowedHostsString.split(",");
                parsedAllowedHosts.ensureCapacity(hosts.length);
                for (String host : hosts) {
                    if (StringUtils.isNullOrWhiteSpace(host)) {
                        continue;
                    }

                    // "." stands for the phonebook's own host only when the custom server is a
                    // phonebook; otherwise it is kept as is. Blank entries are skipped, and the
                    // list is cached after the first call.
                    String cleanedHost = host.trim();
                    // If the cleaned host is a "." and we're a phonebook, use whatever host we have
                    // for the phonebook url.
                    if (cleanedHost.equals(".") && getServerType() == ServerType.CUSTOM_SERVER_PHONEBOOK) {
                        Uri customServer = Uri.parse(KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer));
                        cleanedHost = customServer.getHost().trim();
                    }
                    parsedAllowedHosts.add(cleanedHost);
                }
            }
        }

        return parsedAllowedHosts;
    }

    private String appendAuthParams(Context context, String url) {

        int passcode = (AccountSettingsManager.isPasscodeEnabled(this)) ? 1 : 0;
        int touchId = (AccountSettingsManager.isTouchIdEnabled(context, this)) ? 1 : 0;

        //Search the URL for any pre-existing query params and replace those values if they exist
        String loginUrl = url.replaceAll("(?i)passcode=\\d", "passcode=" + passcode);
        // replaceAll also lowercases the key. That lets the case-sensitive contains checks below
        // find parameters first written in another case.
        loginUrl = loginUrl.replaceAll("(?i)touchid=\\d", "touchid=" + touchId);

        //If those params were not included in the URL, append them
        if (!loginUrl.contains("passcode=")) {
            String paramChar = (loginUrl.contains("?")) ? "&" : "?";
            loginUrl += paramChar + "passcode=" + passcode;
        }
        if (!loginUrl.contains("touchid=")) {
            String paramChar = (loginUrl.contains("?")) ? "&" : "?";
            loginUrl += paramChar + "touchid=" + touchId;
        }

        return loginUrl;
    }

    public static ServerType getServerType() {
        // The server type is computed from the stored preference on every call and never cached.
        String customServer = KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer);
        if (!StringUtils.isNullOrWhiteSpace(customServer)) {
            Uri customServerUri = Uri.parse(customServer);
            String lastPathSegment = customServerUri.getLastPathSegment();
            // Example: a custom server ending in "servers.XML" counts as a phonebook. Any other
            // non-blank custom server, even one with no path, is a web server.
            if (!StringUtils.isNullOrWhiteSpace(lastPathSegment) && lastPathSegment.toLowerCase(Locale.US).endsWith(".xml")) {
                return ServerType.CUSTOM_SERVER_PHONEBOOK;
            }
            return ServerType.CUSTOM_SERVER_WEBSERVER;
        }
        return ServerType.CUSTOM_SERVER_NONE;
    }

    /**
     * Sets a temporary runtime override for the webserver/branding url. It takes precedence over
     * the custom webserver. Ignored when CurrencyFormatter.isSuppressed() is true.
     */
    public static void setUrlOverride(String url) {
        // While suppressed, every call is ignored, including one that would clear an existing
        // override.
        if (CurrencyFormatter.isSuppressed()) {
            return;
        }

        urlOverride = url;
    }

    /**
     * Gets the branding URL: the runtime override if set, else the custom server stored at
     * sPrefKeyCustomServer when it points to a webserver, else the Branding URL string resource.
     */
    public static String resolveBrandingUrl(Context context) {
        // A blank override counts as unset, so setting it to null or whitespace restores the
        // normal lookup order.
        if (!StringUtils.isNullOrWhiteSpace(urlOverride) ) {
            return urlOverride;
        }
        //if custom server is from the server itself
        else if (WebServer.getServerType() == ServerType.CUSTOM_SERVER_WEBSERVER) {
            return KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer);
        }
        else {
            return context.getString(R.string.Branding_URL).trim();
        }
    }

    public static boolean isSamlLogin(String identifier) {
        // The key is the identifier followed by "isSamlLogin". setSamlLogin only ever writes true,
        // and nothing in this class writes false.
        return KeyValueStore.getBoolean(identifier + KEY_IS_SAML_LOGIN, false);
    }

    public static void setSamlLogin(String identifier) {
        KeyValueStore.putBoolean(identifier + KEY_IS_SAML_LOGIN, true);
    }

    /**
     * Returns null in branded apps.
     */
    public static WebServer createCustomServer(Context context, String customServerName, String usernameLabel, String passwordLabel) {
        Resources resources = context.getResources();
        if (MyChartManager.isBrandedApp()) {
            return null;
        }

        WebServer server = new WebServer();
        server.setOrganizationId(IDENTIFIER_CUSTOM_SERVER);

        Bitmap loginBanner = ((BitmapDrawable)DrawableHelper.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        server.setLoginBanner(loginBanner);
        server.setLoginBackdrop(loginBanner);

        server.setImageHandle("");
        server.setOrganizationName(customServerName);
        server.setMyChartBrandName(customServerName);
        server.setLoginIdLabel(usernameLabel);
        server.setLoginPwLabel(passwordLabel);
        server.setServerUrl(KeyValueStore.getString(MyChartManager.sPrefKeyCustomServer));
        server.setCountry("US");
        // The decoded server URL doubles as the locations string, so server searches can match on
        // the URL.
        server.setLocations(server.getDecodedServerUrl());

        HashMap<String, String> options = new HashMap<>();
        // A six-digit value parses to an opaque color. No THEMECOLOR is set, so getThemeColor
        // falls back to white.
        server.loginBackgroundColor = Color.parseColor("#F5EDEF");
        options.put("LOGINBGCOLOR", Integer.toHexString(server.loginBackgroundColor));

        server.setOptions(options);
        return server;
    }
}
