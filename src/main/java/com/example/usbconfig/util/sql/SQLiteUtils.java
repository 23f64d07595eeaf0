/*
 * Static JDBC helpers for one SQLite file in a data folder under the LOCALAPPDATA directory. Most
 * methods open their own connection through getConnection, which sets a busy timeout, and close it
 * with try-with-resources. executeBatchUpdate is different: it joins the connection that
 * beginTransaction stores for the current thread, until commitTransaction or rollbackTransaction.
 * Statements use positional parameters bound by setParameters. Errors are mostly logged and
 * returned as 0, null or an empty list instead of being thrown; only a batch inside a transaction
 * rethrows.
 */
package com.example.usbconfig.util.sql;

import com.example.usbconfig.util.LoggingUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLiteUtils {

    private static final String DRIVER = "org.sqlite.JDBC";
    private static final String DB_NAME = "usbconfig.db";
    // 数据库目录位于 LOCALAPPDATA 环境变量指向的目录下
    private static final String DB_PATH = System.getenv("LOCALAPPDATA") + File.separator + "Contoso Utility"
            + File.separator + "data" + File.separator;

    /**
     * The URL is built once at class load from the environment, so a change of directory needs a
     * restart.
     */
    private static final String DB_URL = "jdbc:sqlite:" + DB_PATH + DB_NAME;

    static {
        // Runs once when the class is first used: it creates the folder before any connection,
        // because SQLite does not create missing directories. Failures are only logged, so the
        // class still loads.
        try {
            // 确保数据库目录存在
            File dbDir = new File(DB_PATH);
            if (!dbDir.exists()) {
                boolean created = dbDir.mkdirs();
                if (created) {
                    LoggingUtils.info("数据库目录创建成功: " + dbDir.getAbsolutePath());
                }
            }

            Class.forName(DRIVER);
            LoggingUtils.info("SQLite JDBC 驱动加载成功");
        } catch (ClassNotFoundException e) {
            LoggingUtils.error("加载 SQLite 驱动失败：" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            LoggingUtils.error("初始化 SQLiteUtils 失败：" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static Connection getConnection() {
        try {
            // Each call opens a new connection; the caller owns it and must close it.
            Connection conn = DriverManager.getConnection(DB_URL);
            // ========================
            // 设置 busy_timeout，解决数据库锁问题
            // ========================
            try (Statement stmt = conn.createStatement()) {
                // 写锁最大等待 3000ms (3秒)，具体值可根据实际情况调整
                stmt.execute("PRAGMA busy_timeout = 3000");
            }
            return conn;
        } catch (SQLException e) {
            System.err.println("连接 SQLite 数据库失败：" + e.getMessage());
            e.printStackTrace();
            // Returns null when the connection fails, so callers receive null rather than an
            // exception.
            return null;
        }
    }

    public static void ensureColumnExists(String tableName, String columnName, String columnType) {
        String checkSql = "PRAGMA table_info(" + tableName + ");";

        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(checkSql);
                ResultSet rs = stmt.executeQuery()) {

            boolean columnExists = false;
            while (rs.next()) {
                if (rs.getString("name").equalsIgnoreCase(columnName)) {
                    columnExists = true;
                    break;
                }
            }

            if (!columnExists) {
                // Added only when missing, so calling this at every startup leaves an existing
                // column unchanged.
                String alterSql = "ALTER TABLE " + tableName +
                        " ADD COLUMN " + columnName + " " + columnType + ";";
                try (PreparedStatement alterStmt = conn.prepareStatement(alterSql)) {
                    alterStmt.executeUpdate();
                    System.out.println("列 " + columnName + " 已添加到表 " + tableName);
                }
            }

        } catch (SQLException e) {
            System.err.println("检查或添加列失败：" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void closeResources(Connection conn, PreparedStatement stmt, ResultSet rs) {
        // 关闭资源的方法，注意顺序
        try (Connection autoConn = conn;
                PreparedStatement autoStmt = stmt) {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            System.err.println("关闭数据库资源失败：" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static int executeUpdate(String sql, Object... params) {
        // Every statement is printed to standard output before it runs.
        System.out.println(sql);
        // Uses a new connection rather than the thread's transaction connection, so its change is
        // committed on its own even while a transaction is open.
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);
            setParameters(pstmt, params);
            int affectedRows = pstmt.executeUpdate();
            conn.commit();
            return affectedRows;
        } catch (SQLException e) {
            System.err.println("Failed to execute update: " + sql);
            e.printStackTrace();
            return 0;
        }
    }

    @FunctionalInterface
    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    // 支持分页查询的方法
    public static <T> List<T> executeQuery(String sql, ResultSetHandler<T> handler, Object... params) {
        List<T> results = new ArrayList<>();
        Integer limit = null;
        Integer offset = null;

        // 检查 SQL 占位符之后多出的最后两个参数是否为 limit 和 offset（它们是 Integer 类型）；
        // 占位符自己的参数（如按 id 查询的 Integer）不算
        int placeholders = (int) sql.chars().filter(c -> c == '?').count();
        if (params.length > placeholders && params[params.length - 1] instanceof Integer) {
            limit = (Integer) params[params.length - 1];

            // 如果倒数第二个参数也是多出的 Integer，则它是 offset
            if (params.length > placeholders + 1 && params[params.length - 2] instanceof Integer) {
                offset = (Integer) params[params.length - 2];
            }
        }

        // 构建 SQL，仅在需要时添加 LIMIT 和 OFFSET
        if (limit != null) {
            if (offset != null) {
                sql += " LIMIT ? OFFSET ?";
            } else {
                sql += " LIMIT ?";
            }
        }

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // 设置 WHERE 参数
            Object[] whereParams = (limit != null) ? Arrays.copyOf(params, placeholders) : params;
            setParameters(pstmt, whereParams);

            // 仅在 limit 不为 null 时设置 limit 和 offset
            if (limit != null) {
                // 设置 limit 和 offset 到正确的位置（在 WHERE 参数之后）
                pstmt.setInt(whereParams.length + 1, limit);
                if (offset != null) {
                    pstmt.setInt(whereParams.length + 2, offset);
                }
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    results.add(handler.handle(rs));
                }
            }
        } catch (SQLException e) {
            System.err.println("Failed to execute query: " + sql);
            e.printStackTrace();
        }
        // Holds whatever rows were read before any SQLException, which makes it empty when the
        // query fails at once.
        return results;
    }

    public static String queryForString(String sql, Object... params) {
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            setParameters(pstmt, params);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first column of the first row is returned; no rows gives null, the
                    // same as an error.
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            LoggingUtils.error("queryForString 失败: " + sql, e);
        }
        return null;
    }

    /**
     * Each thread sees only its own transaction connection, set by beginTransaction and removed by
     * commit or rollback.
     */
    private static ThreadLocal<Connection> transactionConn = new ThreadLocal<>();

    public static void executeBatchUpdate(String sql, List<Object[]> batchParams) {
        Connection conn = transactionConn.get();
        // With no open transaction, the method opens, commits and closes its own connection;
        // inside a transaction, the commit is left to commitTransaction.
        boolean autoCommit = (conn == null);
        if (autoCommit) {
            conn = getConnection();
        }

        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (autoCommit) {
                conn.setAutoCommit(false);
            }

            // Each parameter array binds over the previous one, and addBatch records that set as
            // one statement in the batch.
            for (Object[] params : batchParams) {
                setParameters(pstmt, params);
                pstmt.addBatch();
            }

            pstmt.executeBatch();

            if (autoCommit) {
                conn.commit();
            }
        } catch (SQLException e) {
            LoggingUtils.error("批量插入失败", e);
            if (!autoCommit) {
                // Inside a transaction, the failure is rethrown so the caller can call
                // rollbackTransaction; outside one, it is only logged.
                throw new RuntimeException("批量插入失败", e);
            }
        } finally {
            // Only a connection this method opened is closed; the transaction connection stays
            // open for the rest of the transaction.
            if (autoCommit && conn != null) {
                try {
                    conn.close();
                } catch (SQLException closeEx) {
                    LoggingUtils.error("关闭连接失败", closeEx);
                }
            }
        }
    }

    public static void setParameters(PreparedStatement pstmt, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC positions start at 1, so array index i binds to position i + 1.
            pstmt.setObject(i + 1, params[i]);
        }
    }

    /**
     * 查询单个 int 值（如 COUNT(*)）
     */
    public static Integer queryForInt(String sql, Object... params) {
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            setParameters(pstmt, params);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // getInt returns 0 for an SQL NULL value, while no row or an error returns
                    // null.
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            LoggingUtils.error("queryForInt 失败: " + sql, e);
        }
        return null;
    }

    /**
     * 执行插入并返回生成的主键 ID
     */
    public static int executeInsertAndGetGeneratedKey(String sql, Object... params) {
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            setParameters(pstmt, params);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows == 0) {
                // Zero also means failure here: no row inserted, no generated key, or an
                // SQLException.
                return 0;
            }

            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    // Reads the first generated key as an int.
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            LoggingUtils.error("插入并获取 ID 失败: " + sql, e);
        }
        return 0;
    }

    /**
     * 开启事务：线程独占一个连接，直到 commit 或 rollback
     */
    public static void beginTransaction() {
        try {
            // Opens a dedicated connection and turns off auto-commit; executeBatchUpdate calls on
            // this thread then write through it until commit or rollback.
            Connection conn = getConnection(); // 注意：这里用新连接
            conn.setAutoCommit(false);
            transactionConn.set(conn);
        } catch (SQLException e) {
            LoggingUtils.error("开启事务失败", e);
        }
    }

    /**
     * 提交事务：提交并关闭当前线程的事务连接
     */
    public static void commitTransaction() {
        Connection conn = transactionConn.get();
        // Does nothing when no transaction was begun on this thread.
        if (conn != null) {
            try {
                conn.commit();
                conn.close(); // 关闭连接
            } catch (SQLException e) {
                LoggingUtils.error("提交事务失败", e);
            } finally {
                // Removed even when commit fails, so the next beginTransaction starts with a new
                // connection.
                transactionConn.remove(); // 清除 ThreadLocal
            }
        }
    }

    /**
     * 回滚事务：回滚并关闭当前线程的事务连接
     */
    public static void rollbackTransaction() {
        Connection conn = transactionConn.get();
        // Does nothing when no transaction was begun on this thread.
        if (conn != null) {
            try {
                conn.rollback();
                conn.close(); // 关闭连接
            } catch (SQLException e) {
                LoggingUtils.error("回滚事务失败", e);
            } finally {
                // Removed in every case, so a failed rollback does not leave the thread holding
                // the connection.
                transactionConn.remove(); // 清除 ThreadLocal
            }
        }
    }
}
