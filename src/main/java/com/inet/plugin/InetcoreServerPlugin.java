/*
 * Core plugin that does all its work in the registration phase, wiring the server's base
 * extensions into the ServerPluginManager. These include veto powers, login and user-deletion
 * listeners, user fields, group types and predefined groups, authentication providers, and takeout
 * renderers and providers. It also registers the system notification group and dispatchers,
 * servlet-side extensions when the servlet API is present, a configuration migrator and, for the
 * inetcore core plugin, the application description. A static initializer runs once at class load.
 * init, reset and restart do nothing, so later lifecycle phases leave these registrations as they
 * are.
 */
package com.inet.plugin;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.base.SystemAuthenticationProvider;
import com.inet.authentication.stayloggedin.FieldStayLoggedIn;
import com.inet.authentication.stayloggedin.StayLoggedInTakeoutDataProvider;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.LicenseCallbackPluginServlet;
import com.inet.config.migrator.AuthenticationConfigurationMigrator;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.error.JsonErrorHandlerProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.io.data.Handler;
import com.inet.logging.SecurityEventLog;
import com.inet.notification.LogNotificationDispatcher;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationGroup;
import com.inet.notification.SystemNotificationGroup;
import com.inet.notification.WebNotificationDispatcher;
import com.inet.permissions.AnonymousAuthenticationProvider;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.plugin.veto.VetoPower;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.CurrencyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LoginTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.MultilineTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.SelectTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringListTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.UserAccountTakeoutDataProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import javax.servlet.http.HttpSessionListener;

/**
 * Core plugin.
 *
 */
@PluginInfo(id = "inetcore", group = "", version = ServerPlugin.CORE_VERSION, flags = "core;designer")
public class InetcoreServerPlugin implements ServerPlugin {

    /**
     * The {@link PermissionCategory} for administration.
     */
    private static final String CATEGORY_ADMINISTRATION = "administration";

    static {
        // Runs once when the class is loaded, not per registerExtension call, so the permission
        // category and the data URL handler are in place before the first registration.
        Permission.createCategory(CATEGORY_ADMINISTRATION, 6000, "com.inet.permissions.i18n.Translations",
                                 PermissionCategory.class);
        // Lets URLs using the data scheme be opened through the library's protocol manager.
        URLProtocolManager.register("data", new Handler());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // veto power
        spm.register(VetoPower.class, UserManager.getVetoPower());
        // The user manager and the group manager each contribute a veto power, so two entries are
        // registered under the same extension type.
        spm.register(VetoPower.class, UserGroupManager.getVetoPower());

        // forward logins to the user manager and log them
        spm.register(LoginListener.class, (account, processor) -> {
            // The user manager is forwarded the login only if its current instance also implements
            // LoginListener; the security log entry is written in either case, after forwarding.
            UserManager instance = UserManager.getInstance();
            if (instance instanceof LoginListener) {
                ((LoginListener)instance).userLoggedIn(account, processor);
            }
            // This logs every login that reaches this listener, whatever the authentication
            // provider.
            SecurityEventLog.UserLogin.log();
        });

        // remove user from user group when he is deleted
        spm.register(UserEventListener.class, new UserEventAdapter() {
            @Override
            public void userAccountBeforeDeleted(UserAccount userAccount) {
                // Runs before the account is deleted, while its ID still identifies the user, so
                // all group memberships can be removed.
                UserGroupManager.getInstance().removeUserFromAllGroups(userAccount.getID());
            }
        });

        // register all fields, group types and predefined user groups
        UsersAndGroups.getFieldsForRegistration().forEach(f -> spm.register(UserField.class, f));
        // Each definition from the UsersAndGroups lists is registered individually under its own
        // extension type.
        UsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach(g -> spm.register(GroupTypeDef.class, g));
        UsersAndGroups.getPredefinedUserGroupsForRegistration().forEach(g -> spm.register(PredefinedUserGroup.class,
                                                                                         g));
        // register the login with the user accounts of the server
        spm.register(AuthenticationProvider.class, new SystemAuthenticationProvider());
        // register "anonymous"
        spm.register(AuthenticationProvider.class, new AnonymousAuthenticationProvider());

        // add the common renderer
        spm.register(TakeoutDataRenderer.class, new EmptyTakeoutDataRenderer());
        // All seven renderers share the TakeoutDataRenderer type, each registered as a separate
        // instance.
        spm.register(TakeoutDataRenderer.class, new StringTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new LoginTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new SelectTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new StringListTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new CurrencyTakeoutDataRenderer());
        spm.register(TakeoutDataRenderer.class, new MultilineTakeoutDataRenderer());
        // the data of the account itself for the takeout
        spm.register(TakeoutDataProvider.class, new UserAccountTakeoutDataProvider());

        // register system notification group
        spm.register(NotificationGroup.class, new SystemNotificationGroup());
        // the server log delivers the notifications that users switch on for it
        spm.register(NotificationDispatcher.class, new LogNotificationDispatcher());

        // Session listener, error handler, servlets and web socket are only registered when the
        // servlet API is available; without it, the log dispatcher is the only notification
        // dispatcher this plugin adds.
        if (ServerPluginManager.IS_SERVLET_API) {
            registerServletExtensions(spm);
        }

        // migrate the authentication configuration
        ConfigurationManager.getInstance().addConfigurationMigrator(new AuthenticationConfigurationMigrator());
        // stay logged in field and its takeout data
        spm.register(UserField.class, FieldStayLoggedIn.INSTANCE);
        // Registered separately from the shared field list, together with the provider that
        // exports this field's data for takeout.
        spm.register(TakeoutDataProvider.class, new StayLoggedInTakeoutDataProvider());

        // register the application description if this is the core plugin
        if ("inetcore".equals(spm.getCorePluginId())) {
            // With any other core plugin id, this plugin registers no application description.
            spm.register(ApplicationDescription.class, new InetApplicationDescription());
        }
    }

    /**
     * Register all servlet extensions.
     *
     * @param spm the plugin manager
     */
    private static void registerServletExtensions(ServerPluginManager spm) {
        // register the session listener
        spm.register(HttpSessionListener.class, new PluginDispatcherServlet.ProxySessionListener());
        // Servlet errors are handled by a provider that produces JSON error responses.
        spm.register(ServletErrorHandlerProvider.class, new JsonErrorHandlerProvider());

        spm.register(PluginServlet.class, new LicenseCallbackPluginServlet());

        // register the web socket
        WebSocketEventHandler webSocketEventHandler = WebSocketEventHandler.getInstance();
        // The servlet receives the shared event handler singleton and the plugin manager itself.
        WebSocketServlet webSocketServlet = new WebSocketServlet(webSocketEventHandler, spm);
        // The same servlet object is registered as a PluginServlet, so the web notification
        // dispatcher below can push through it.
        spm.register(PluginServlet.class, webSocketServlet);
        // web notifications are pushed through the web socket
        spm.register(NotificationDispatcher.class, new WebNotificationDispatcher());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        // nothing to do
    }
}
