package com.raltetix.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tools.ant.Project;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.raltetix.utils.installer.DDLBehaviour;
import com.raltetix.utils.installer.DbInstaller;

/**
 * The real webapp (web.xml, start configuration, actions.xml) in embedded Jetty on a free
 * loopback port, against a test database installed by the project's own DbInstaller.
 * The database is named by -Dxweb.test.db (default xweb_test) and is created anew once per JVM.
 */
public class XWebServer {
	public static final String DB = System.getProperty("xweb.test.db", "xweb_test");
	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
	/** a copy of the webapp, so that tests and uploads change no file of the source tree */
	public static final String WEBAPP = copyOfWebapp();
	private static Server server;
	private static WebAppContext context;

	/** starts the webapp once; later calls return at once */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		installDatabase();
		// the search index of the start configuration goes with the database
		org.apache.commons.io.FileUtils.deleteDirectory(new File("target/xweb-index"));
		System.setProperty("xweb.db.url", DB_URL);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		context = new WebAppContext(WEBAPP, "/");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		context.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
				"org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				java.util.Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
	}

	/** copies the webapp to a temporary folder, its documentDir pointing at a folder inside the copy */
	private static String copyOfWebapp() {
		try {
			File copy = Files.createTempDirectory("xweb-webapp").toFile();
			org.apache.commons.io.FileUtils.copyDirectory(new File("001_raltetix/src/main/webapp"), copy);
			File webXml = new File(copy, "WEB-INF/web.xml"), documents = new File(copy, "documents");
			documents.mkdir();
			String xml = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8);
			xml = xml.replace("<param-value>documents</param-value>", "<param-value>" + documents + "</param-value>");
			Files.write(webXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			return copy.getPath();
		} catch (java.io.IOException exc) {
			throw new IllegalStateException(exc);
		}
	}

	public static String baseUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static WebAppContext context() {
		return context;
	}

	/** drops and creates the test database, then installs it through DbInstaller and the schema SQL */
	public static void installDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + DB);
		}
		runInstaller("create");
		String schema = new String(Files.readAllBytes(new File("001_raltetix/src/main/resources/schema.sql").toPath()),
				StandardCharsets.UTF_8);
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute(schema);
		}
	}

	/** runs DbInstaller with the given ddl; with "create" also the data installers */
	public static void runInstaller(String ddl) {
		Project project = new Project();
		project.init();
		DbInstaller installer = new DbInstaller();
		installer.setProject(project);
		installer.init();
		installer.setConnectionUrl(DB_URL);
		installer.setDriverClass("org.postgresql.Driver");
		installer.setUsername("postgres");
		installer.setPassword("");
		installer.setHibernateConfigFile(new File("001_raltetix/src/main/resources/hibernate.cfg.xml"));
		DDLBehaviour behaviour = new DDLBehaviour();
		behaviour.setValue(ddl);
		installer.setDDL(behaviour);
		String[] installers = { "com.raltetix.utils.installer.CoreDataInstaller",
				"com.raltetix.utils.installer.CMSDataInstaller", "com.raltetix.documents.utils.DMSDbInstaller" };
		for (String name : ddl.equals("create") ? installers : new String[0]) {
			DbInstaller.Installer nested = new DbInstaller.Installer(project);
			nested.setInstallerClass(name);
			installer.addConfiguredInstaller(nested);
		}
		installer.execute();
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(DB_URL, "postgres", "");
	}

	/** runs an insert, update or delete; returns the count of rows */
	public static int update(String sql, Object... params) throws Exception {
		try (Connection c = connect(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** the first column of the first row of a query, or null */
	public static Object queryValue(String sql, Object... params) throws Exception {
		try (Connection c = connect(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
