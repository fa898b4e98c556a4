/*
 * Stand-in for the company's servers, on this machine: the database (SqlServerDriver over H2,
 * loaded from src/main/sql/schema.sql and stubs/sample.sql), the FTP server (Apache FtpServer on
 * 127.0.0.1 port 21, with the login that compmast gives) and the picture server (the JDK's
 * HttpServer on 127.0.0.1) over one folder, a copy of stubs/pictures. start() points the app's
 * settings at them. Shared by the start and the tests.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.stream.Stream;

import prime.gorder.allproc;

public class CompanyServers {

    public static final String DATABASE = SqlServerDriver.PREFIX + "mem:gorder";
    /** The folder that the FTP server writes to and the picture server reads from. */
    public static File folder;
    private static FtpServer ftp;
    private static HttpServer http;

    /** Loads the database afresh, brings up the FTP and picture servers once, and sets allproc's settings. */
    public static void start() throws Exception {
        if (allproc.cDb != null) {
            allproc.cDb.close();
            allproc.cDb = null;
        }
        try (Connection c = new SqlServerDriver().connect(DATABASE, null); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            st.execute("RUNSCRIPT FROM 'src/main/sql/schema.sql' CHARSET 'UTF-8'");
            st.execute("RUNSCRIPT FROM 'stubs/sample.sql' CHARSET 'UTF-8'");
            if (http == null) {
                folder = Files.createTempDirectory("gorder-pictures").toFile();
                copy(Paths.get("stubs/pictures"), folder.toPath());
                ResultSet rs = st.executeQuery("select top 1 ftplogin, ftppasswd from compmast where isnull(ftplogin,'')<>''");
                rs.next();
                startFtp(rs.getString(1), rs.getString(2));
                startHttp();
            }
        }
        allproc.pCls = SqlServerDriver.class.getName();
        allproc.pDriver = DATABASE;
        allproc.pImgPath = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void startFtp(String login, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(login);
        user.setPassword(password);
        user.setHomeDirectory(folder.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    private static void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            Path file = folder.toPath().resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder.toPath()) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();
    }
}
