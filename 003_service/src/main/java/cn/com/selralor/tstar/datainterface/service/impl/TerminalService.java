/*
 * Registers, unregisters and queries terminals stored in t_terminal, with the terminal type given
 * by its name in t_terminaltype. Each public call takes its own connection from the shared
 * database manager and closes it before returning. Registration alone runs in a transaction: it
 * batches all inserts and, when the batch fails, reports which IDs were already present.
 * Descriptions are written as JSON text and read back into maps by jsonToMap. Paged queries build
 * their SQL for MySQL or Oracle based on the connection's database product name.
 */
package cn.com.selralor.tstar.datainterface.service.impl;

import cn.com.selralor.tstar.common.alarm.WatchDog;
import cn.com.selralor.tstar.common.datasource.TStarDBManager;
import cn.com.selralor.tstar.common.utils.DBUtil;
import cn.com.selralor.tstar.datainterface.service.common.DatabaseProductNames;
import cn.com.selralor.tstar.datainterface.service.entity.Terminal;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description：终端注册/注销服务
 */
public class TerminalService extends BaseService {

    private static final Logger LOG = LoggerFactory.getLogger(TerminalService.class);
    // 限定在给定终端类型（按类型名）内
    private static final String TERMINAL_TYPE_CONDITION =
            " terminal_type_id in (select ttype_id from t_terminaltype where ttype_name=?) ";

    private static TerminalService instance = new TerminalService();

    public static TerminalService getInstance() {
        return instance;
    }

    private TerminalService() {
    }

    /**
     * Inserts all given terminals in one batch. Returns null when every insert commits. When the
     * batch fails, it rolls back and returns the IDs that already exist, so none of the batch is
     * kept even if only one ID clashes. If no existing ID lies behind the failure, the
     * BatchUpdateException is rethrown.
     */
    public List<String> terminalRegister(String terminalType, List<Terminal> terminals) throws SQLException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> exists = null;
        // Taken once, so every terminal in this batch gets the same register_time.
        long curTime = System.currentTimeMillis();

        try {
            conn = TStarDBManager.getInstance().getConnection();
            // Auto-commit is turned off so the batch commits or rolls back as a whole; the finally
            // block turns it back on before the connection is closed.
            conn.setAutoCommit(false);
            //通过终端类型的名字Id找到后台系统全局的终端类型Id
            long terminalTypeID = selectTerminalTypeIDByName(conn, terminalType);

            String sql = "insert into t_terminal(terminal_id,terminal_type_id,description,register_time) " +
                    "values(?,?,?,?)";
            stmt = conn.prepareStatement(sql);
            Terminal terminal = null;
            for (int i = 0; i < terminals.size(); ++i) {
                terminal = terminals.get(i);
                stmt.setString(1, terminal.getId());
                stmt.setLong(2, terminalTypeID);
                // A new Gson serialises each description map to JSON; jsonToMap reverses this on
                // read.
                stmt.setString(3, new Gson().toJson(terminal.getDesc()));
                stmt.setLong(4, curTime);
                stmt.addBatch();
            }
            //有主键相同，批量更新失败，取出对应的终端Id
            stmt.executeBatch();
            conn.commit();

        } catch (BatchUpdateException e) {
            // The rollback runs before the lookups, which then use the same connection.
            conn.rollback();
            exists = new ArrayList<>();
            Terminal terminal = null;
            for (int i = 0; i < terminals.size(); ++i) {
                terminal = terminals.get(i);
                //查询已经注册过的终端，并返回店终端ID
                if (isExistTerminal(conn, terminalType, terminal.getId())) {
                    exists.add(terminal.getId());
                }
            }
            // An empty list means the batch failed for some reason other than a duplicate ID, so
            // the original exception propagates.
            if (exists.isEmpty()) {
                LOG.error(e.getMessage(), e);
                throw e;
            }
            return exists;
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            WatchDog.reportException(e);
            throw e;
        } finally {
            // Nested finally: the connection is closed even if resetting auto-commit throws.
            try {
                if (conn != null) {
                    conn.setAutoCommit(true);
                }
            } finally {
                DBUtil.close(rs, stmt, conn);
            }
        }
        return exists;
    }

    /**
     * 过终端类型的名字获取后台系统的全局的终端类型ID（也就是终端类型表的主键ID）
     *
     * @param terminalType 终端类型
     */
    private long selectTerminalTypeIDByName(Connection conn, String terminalType) throws SQLException {

        // Stays 0 when no type has this name, and that 0 is then used as the type ID in every
        // insert.
        long terminalTypeID = 0L;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "select ttype_id from t_terminaltype where ttype_name=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, terminalType);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                terminalTypeID = rs.getLong("ttype_id");
            }

        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            WatchDog.reportException(e);
            throw e;
        } finally {
            // Only the statement and result set are closed; the connection belongs to the caller.
            DBUtil.close(pstmt);
            DBUtil.close(rs);
        }
        return terminalTypeID;
    }

    /**
     * 判断终端是否已经注册
     *
     * @param terminalType 终端类型
     * @param terminalID   终端ID
     */
    private boolean isExistTerminal(Connection conn, String terminalType, String terminalID) throws SQLException {

        boolean isExistTerminal = false;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Matches on terminal ID alone; a count above zero means it is already registered.
            String sql = "select count(1) as count from t_terminal where terminal_id=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, terminalID);
            rs = stmt.executeQuery();
            int count = 0;
            if (rs.next()) {
                count = rs.getInt("count");
            }
            if (count > 0) {
                isExistTerminal = true;
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            WatchDog.reportException(e);
            throw e;
        } finally {
            DBUtil.close(rs);
            DBUtil.close(stmt);
        }
        return isExistTerminal;
    }


    /**
     * Deletes the row matching both the ID and the type name. No exception is raised when nothing
     * matches, so unregistering an unknown terminal succeeds.
     */
    public void terminalUnRegister(String terminalType, String terminalID) throws SQLException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();

            String sql = "delete from t_terminal where terminal_id=?"
                    + " and" + TERMINAL_TYPE_CONDITION;
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, terminalID);
            stmt.setString(2, terminalType);
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            throw e;
        } finally {
            DBUtil.close(rs, stmt, conn);
        }
    }

    /**
     * Returns one page of terminals of the given type, newest registration first; pageNo starts at
     * 1. An empty list comes back when the page lies past the last row.
     */
    public List<Terminal> queryTerminals(String terminalType, int pageNo, int pageSize) throws SQLException {

        List<Terminal> terminals = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = TStarDBManager.getInstance().getConnection();
            String sql = null;
            // The product name is matched case-insensitively against MySQL and Oracle; any other
            // product ends in an SQLException.
            String databaseProduct = conn.getMetaData().getDatabaseProductName();
            if (DatabaseProductNames.MYSQL.equalsIgnoreCase(databaseProduct)) {
                sql = buildQueryTerminalsSQLOnMySQL(pageNo, pageSize);
            } else if (DatabaseProductNames.ORACLE.equalsIgnoreCase(databaseProduct)) {
                sql = buildQueryTerminalsSQLOnOracle(pageNo, pageSize);
            } else {
                throw new SQLException("Not supported database product -> " + databaseProduct);
            }
            stmt = conn.prepareStatement(sql);
            // The only placeholder in either SQL text is the type name; the paging values are
            // already written into the text.
            stmt.setString(1, terminalType);
            rs = stmt.executeQuery();

            Terminal terminal = null;
            while (rs.next()) {
                terminal = new Terminal(rs.getString("terminal_id"), rs.getLong("register_time"),
                        jsonToMap(rs.getString("description")));
                terminals.add(terminal);
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            throw e;
        } finally {
            DBUtil.close(rs, stmt, conn);
        }
        return terminals;
    }

    /**
     * For pageNo 3 and pageSize 10, from is 20 and the clause reads limit 20,10, giving rows 21 to
     * 30 of the sorted result.
     */
    public String buildQueryTerminalsSQLOnMySQL(int pageNo, int pageSize) {
        int from = (pageNo - 1) * pageSize;
        return new StringBuilder("select terminal_id,register_time,description ")
                .append("from t_terminal where").append(TERMINAL_TYPE_CONDITION)
                .append("order by register_time desc ")
                .append("limit ").append(from).append(",").append(pageSize).toString();
    }

    public String buildQueryTerminalsSQLOnOracle(int pageNo, int pageSize) {
        // Same offset as the MySQL form: pageNo 3 and pageSize 10 give from 20.
        int from = (pageNo - 1) * pageSize;

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT                            ");
        builder.append("    *                             ");
        builder.append("FROM                              ");
        builder.append("    (                             ");
        builder.append("        SELECT                    ");
        builder.append("            rownum rn,            ");
        builder.append("            a.*                   ");
        builder.append("        FROM                      ");
        builder.append("            (                     ");
        builder.append("                SELECT            ");
        builder.append("                    terminal_id,  ");
        builder.append("                    register_time,");
        builder.append("                    description   ");
        builder.append("                FROM              ");
        builder.append("t_terminal");
        builder.append(" WHERE").append(TERMINAL_TYPE_CONDITION);
        builder.append("                ORDER BY          ");
        builder.append("               register_time DESC ");
        builder.append("            ) a                   ");
        builder.append("        WHERE                     ");
        // rownum is taken on the already sorted inner query, so it follows register_time order.
        // The upper bound, 30 in the example, is applied here. The lower bound, rn > 20, is
        // applied outside, since rownum cannot filter on a lower bound at the level where it is
        // assigned.
        builder.append("            rownum <=             ");
        builder.append(from + pageSize);
        builder.append("    )                             ");
        builder.append("WHERE                             ");
        builder.append("    rn >                          ");
        builder.append(from);
        return builder.toString();
    }

    /**
     * Returns the terminal with this ID and type, or null when there is none.
     */
    public Terminal queryTerminal(String terminalType, String terminalID) throws SQLException {

        Terminal terminal = null;
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = TStarDBManager.getInstance().getConnection();

            String sql = "select register_time,description from t_terminal where terminal_id=?"
                    + " and" + TERMINAL_TYPE_CONDITION;
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, terminalID);
            pstmt.setString(2, terminalType);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                terminal = new Terminal(terminalID, rs.getLong("register_time"),
                        jsonToMap(rs.getString("description")));
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            throw e;
        } finally {
            DBUtil.close(rs, pstmt, conn);
        }
        return terminal;
    }

    /**
     * Parses a JSON object into a map through the Guava TypeToken's generic type; with Gson's
     * default handling, JSON numbers come back as Double.
     */
    private Map<String, Object> jsonToMap(String jsonStr) {
        Map<String, Object> map = new HashMap<String, Object>();
        Gson gson = new Gson();
        map = gson.fromJson(jsonStr, new TypeToken<Map<String, Object>>() {
        }.getType());
        return map;
    }
}
