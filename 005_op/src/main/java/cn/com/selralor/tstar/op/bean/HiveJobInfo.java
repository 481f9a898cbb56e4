/*
 * Carries a database URL, driver, user name and password, a table name and column list, an output
 * type and directory, an SQL string, an id and a creation time, on top of the schedule fields
 * inherited from BaseJobInfo. No method does more than store or return a field, except toString,
 * which joins this class's own fields into one line.
 */
package cn.com.selralor.tstar.op.bean;

public class HiveJobInfo extends BaseJobInfo{
	private String db_url;//数据库url
	
	private String db_driver;//数据库驱动
	
	private String db_username;//数据库的用户名
	
	private String db_pwd;//数据库的密码
	
	private String db_tbname;//hive数据库的表名称
	
	private String db_cols;//hive 表的列名
	
	private int out_type;//导出文件类型
	private String out_dir;//导出文件保存路径
	
	private String job_sql;//执行 hive 的sql

	private String uuid;//任务id
	
	private long create_time;//任务的创建时间
	
	public HiveJobInfo() {}
	/**
	 * Passes the first six arguments to BaseJobInfo's constructor and stores the rest here. uuid
	 * is not among the parameters, so after this constructor it stays null until setUuid is
	 * called.
	 */
	public HiveJobInfo(String job_name, String per_id, String plan_time,
			int time_window, long next_run_time, int job_status,String db_url,
			String db_driver, String db_username, String db_pwd,
			String db_tbname, String db_cols, int out_type, String out_dir,
			String job_sql, long create_time) {
		super(job_name, per_id, plan_time, time_window, next_run_time, job_status);
		this.db_url = db_url;
		this.db_driver = db_driver;
		this.db_username = db_username;
		this.db_pwd = db_pwd;
		this.db_tbname = db_tbname;
		this.db_cols = db_cols;
		this.out_type = out_type;
		this.out_dir = out_dir;
		this.job_sql = job_sql;
		this.create_time = create_time;
	}
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDb_driver() {
		return db_driver;
	}
	public void setDb_driver(String db_driver) {
		this.db_driver = db_driver;
	}
	public String getDb_url() {
		return db_url;
	}
	public void setDb_url(String db_url) {
		this.db_url = db_url;
	}
	public String getDb_username() {
		return db_username;
	}
	public void setDb_username(String db_username) {
		this.db_username = db_username;
	}
	public String getDb_pwd() {
		return db_pwd;
	}
	public void setDb_pwd(String db_pwd) {
		this.db_pwd = db_pwd;
	}
	public String getDb_tbname() {
		return db_tbname;
	}
	public void setDb_tbname(String db_tbname) {
		this.db_tbname = db_tbname;
	}
	public String getDb_cols() {
		return db_cols;
	}
	public void setDb_cols(String db_cols) {
		this.db_cols = db_cols;
	}
	public int getOut_type() {
		return out_type;
	}
	public void setOut_type(int out_type) {
		this.out_type = out_type;
	}
	public String getOut_dir() {
		return out_dir;
	}
	public void setOut_dir(String out_dir) {
		this.out_dir = out_dir;
	}
	public String getJob_sql() {
		return job_sql;
	}
	public void setJob_sql(String job_sql) {
		this.job_sql = job_sql;
	}
	public long getCreate_time() {
		return create_time;
	}
	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}
	/**
	 * Lists only the fields declared in this class, uuid included. None of the inherited values,
	 * such as job_name, next_run_time or job_status, appear in the result.
	 */
	@Override
	public String toString() {
		return "HiveJobInfo [db_url=" + db_url + ", db_driver=" + db_driver
				+ ", db_username=" + db_username + ", db_pwd=" + db_pwd
				+ ", db_tbname=" + db_tbname + ", db_cols=" + db_cols
				+ ", out_type=" + out_type + ", out_dir=" + out_dir
				+ ", job_sql=" + job_sql + ", uuid=" + uuid + ", create_time="
				+ create_time + "]";
	}
	
}
