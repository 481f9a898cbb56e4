package cn.com.selralor.tstar.op.client;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;

/** The user's part: a job that copies the lines of its dated input folders. */
public class LineCopyJob extends BaseJob {
    @Override
    public Job getJob() throws Exception {
        // The plain Mapper class passes records through unchanged, and with no reducers its output
        // is written directly. The output key and value classes are LongWritable and Text.
        job.setMapperClass(Mapper.class);
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(LongWritable.class);
        job.setOutputValueClass(Text.class);
        return job;
    }
}
