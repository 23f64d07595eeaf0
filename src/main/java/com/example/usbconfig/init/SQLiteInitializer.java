/*
 * Creates the database tables by reading the schema script bundled on the classpath and running it
 * on a connection from SQLiteUtils. initializeDatabase opens and closes the connection through
 * try-with-resources, while executeSchema only borrows it. Errors from either step are printed and
 * never rethrown, so callers carry on even when setup fails.
 */
package com.example.usbconfig.init;

import com.example.usbconfig.util.sql.SQLiteUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQLite 数据库的初始化逻辑，仅负责执行数据库表的创建。
 */
public class SQLiteInitializer {

    /**
     * 初始化数据库表
     */
    public static void initializeDatabase() {
        try (Connection conn = SQLiteUtils.getConnection()) {
            // A null connection skips the schema and prints nothing at all.
            if (conn != null) {
                executeSchema(conn);
                System.out.println("数据库初始化成功。");
            }
        } catch (Exception e) {
            System.err.println("数据库初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 执行位于 resources/sql/schema.sql 的数据库初始化脚本
     */
    private static void executeSchema(Connection conn) {
        String schemaPath = "/sql/schema.sql"; // 注意加上前导 "/"
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(SQLiteInitializer.class.getResourceAsStream(schemaPath)));
             Statement statement = conn.createStatement()) {

            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines so the script keeps its line structure; the
                // whole text then goes to a single executeUpdate call rather than one call per
                // statement.
                sql.append(line).append("\n");
            }



            // 执行整个 SQL 脚本
            System.out.println("Executing SQL: \n" + sql.toString());
            int result = statement.executeUpdate(sql.toString());
            if (result > 0) {
                System.out.println("初始化数据表未成功！");
            }

        } catch (SQLException e) {
            System.err.println("执行 SQL 失败: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("读取 SQL 文件失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
