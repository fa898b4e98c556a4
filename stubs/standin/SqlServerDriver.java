/*
 * Stand-in for the company's SQL Server, which can't run here. This JDBC driver hands every
 * statement of the app to H2 in MODE=MSSQLServer and rewrites only what H2 can't parse:
 * CONVERT(varchar[(n)], expr, style) for styles 103, 106 and 110, and CONVERT(smalldatetime, text).
 * Text compares without regard to case, as under SQL Server's default collation.
 * T-SQL's STR(n[, length[, decimals]]) is an H2 alias of str() below.
 * URL: jdbc:standin:<H2 database>, for example jdbc:standin:mem:gorder.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerDriver implements Driver {

    public static final String PREFIX = "jdbc:standin:";
    private static final Pattern CONVERT = Pattern.compile("(?i)\\bconvert\\s*\\(");
    private static final Pattern VARCHAR = Pattern.compile("(?i)n?varchar\\s*(?:\\(\\s*(\\d+)\\s*\\))?");

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // H2 is called directly: DriverManager would refuse a driver of another class loader.
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length())
                + ";MODE=MSSQLServer;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1", new Properties());
        try (Statement st = h2.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS STR FOR '" + SqlServerDriver.class.getName() + ".str'");
        }
        return (Connection) wrap(h2, Connection.class);
    }

    /** Hands each call on, rewriting the SQL text that a prepare or execute call carries. */
    private static Object wrap(final Object target, Class<?> type) {
        return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof Statement) {
                return wrap(result, result instanceof PreparedStatement ? PreparedStatement.class : Statement.class);
            }
            return result;
        });
    }

    /** Rewrites each CONVERT call that H2 can't run; the rest of the text stays as it is. */
    public static String rewrite(String sql) {
        StringBuilder out = new StringBuilder();
        Matcher m = CONVERT.matcher(sql);
        int from = 0;
        while (m.find(from)) {
            int open = m.end() - 1;
            int close = closing(sql, open);
            if (close < 0) {
                break;
            }
            out.append(sql, from, m.start()).append(convert(split(sql.substring(open + 1, close)), sql.substring(m.start(), close + 1)));
            from = close + 1;
        }
        return out.append(sql.substring(from)).toString();
    }

    private static String convert(List<String> args, String call) {
        String type = args.get(0).trim();
        if (args.size() == 2 && type.equalsIgnoreCase("smalldatetime")) {
            // T-SQL reads such text as mm-dd-yyyy (us_english), as style 110 writes it.
            return "PARSEDATETIME(" + rewrite(args.get(1)) + ",'MM-dd-yyyy')";
        }
        Matcher v = VARCHAR.matcher(type);
        if (args.size() == 3 && v.matches()) {
            String format;
            switch (args.get(2).trim()) {
                case "103": format = "dd/MM/yyyy"; break;
                case "106": format = "dd MMM yyyy"; break;
                case "110": format = "MM-dd-yyyy"; break;
                default: return call;
            }
            String text = "FORMATDATETIME(" + rewrite(args.get(1)) + ",'" + format + "','en')";
            return v.group(1) == null ? text : "LEFT(" + text + "," + v.group(1) + ")";
        }
        return call;
    }

    /** The index of the parenthesis that closes the one at open, or -1. */
    private static int closing(String sql, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Splits an argument list at its top-level commas. */
    private static List<String> split(String list) {
        List<String> args = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                args.add(list.substring(start, i));
                start = i + 1;
            }
        }
        args.add(list.substring(start));
        return args;
    }

    /** T-SQL's STR(n): right-aligned in 10 characters, no decimals. */
    public static String str(String n) {
        return str(n, 10, 0);
    }

    public static String str(String n, int length) {
        return str(n, length, 0);
    }

    /**
     * T-SQL's STR(n, length, decimals): n rounded to the decimals that fit, right-aligned in length
     * characters, or length stars when its whole part does not fit. Text is read as a number, and
     * empty text as 0, as SQL Server converts it.
     */
    public static String str(String n, int length, int decimals) {
        if (n == null) {
            return null;
        }
        BigDecimal value = n.trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(n.trim());
        for (int d = Math.min(decimals, 16); d >= 0; d--) {
            String text = value.setScale(d, RoundingMode.HALF_UP).toPlainString();
            if (text.length() <= length) {
                return String.format("%" + length + "s", text);
            }
        }
        return "**********************************".substring(0, Math.min(length, 34));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
