/*
 * Runs an external command as a child process, with extra environment variables, and reports the
 * outcome as a boolean plus a message. Callers build it from an argument array, may add variables
 * with setEnv, call execute and then read getMessage. The message holds either a completion text
 * or the error. execute first screens the space-joined arguments against a pattern, then starts
 * the process and waits for it. Any non-zero exit code counts as failure, and a started process is
 * destroyed in finally.
 */
package kd.bos.mc.init.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 命令处理工具类
 */
class ProcessHelper {
    private String[] commands;
    /**
     * Wait limit in milliseconds; 0 means wait with no limit.
     */
    private int timeout = 0;
    private String message;
    /**
     * These entries are added on top of the inherited environment in execute and replace variables
     * of the same name.
     */
    private Map<String, String> env = new HashMap<>();
    private static final int EXIT_CODE_SUCCESS = 0;
    private static final String RESULT_ENCODING = "gbk";
    private static final Log LOGGER = LogFactory.getLog(ProcessHelper.class);

    private ProcessHelper() {
    }

    ProcessHelper(String[] commands) {
        this(commands, 0);
    }

    private ProcessHelper(String[] commands, int timeout) {
        this.commands = commands;
        this.timeout = timeout;
    }

    String getMessage() {
        return message;
    }

    void setEnv(String key, String val) {
        this.env.put(key, val);
    }

    /**
     * Command failures are not thrown: the method returns false, and message holds the reason.
     */
    boolean execute() {
        try {
            //命令注入防范
            checkInvalidCommand(String.join(" ", commands));
        } catch (Exception e) {
            // A rejected command is never started, and message carries the rejection text.
            message = e.getMessage();
            return false;
        }
        boolean res = false;
        ProcessBuilder builder = new ProcessBuilder(commands);
        Process process = null;
        builder.environment().putAll(env);
        // Nothing reads stdout, so it is discarded lest a full pipe block the child.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            String err = StringUtils.getEmpty();
            process = builder.start();
            // With a limit, stderr is never read, so err stays empty and a non-zero exit produces
            // an IOException with an empty message.
            if (0 != timeout) {
                boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (!finished) {
                    // An expired wait is raised as InterruptedException so that the shared catch
                    // below records it in message and the method returns false.
                    throw new InterruptedException(ResManager.loadKDString("执行命令超时", "ProcessHelper_0", "bos-mc-init"));
                }
            } else {
                // Without a limit, stderr is read to its end and decoded as GBK before waiting, so
                // this returns only after the process closes the stream.
                try (InputStream is = process.getErrorStream()) {
                    err = IOUtils.toString(is, RESULT_ENCODING);
                }
                LOGGER.info(ResManager.loadKDString("执行命令返回内容：", "ProcessHelper_1", "bos-mc-init") + err);
                process.waitFor();
            }
            int exitValue = process.exitValue();
            LOGGER.info(ResManager.loadKDString("执行命令返回结果：", "ProcessHelper_2", "bos-mc-init") + exitValue);
            // Any exit code other than 0 becomes an IOException carrying the stderr text, which
            // the catch turns into message.
            if (EXIT_CODE_SUCCESS != exitValue) {
                throw new IOException(err);
            }
            message = ResManager.loadKDString("执行命令完成", "ProcessHelper_3", "bos-mc-init");
            res = true;
        } catch (IOException | InterruptedException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            message = String.format(ResManager.loadKDString("执行命令时出错：%s", "ProcessHelper_4", "bos-mc-init"), e.getMessage());
        } finally {
            if (null != process) {
                // destroy also runs after a timeout, when the process may still be alive.
                process.destroy();
            }
        }
        return res;
    }

    /**
     * 命令注入防范
     */
    private static void checkInvalidCommand(String value) throws Exception {
        // Matches two consecutive dots, any of |, & or backtick, or the text touch anywhere in the
        // joined command, even inside a single argument, e.g. "../x" or "a&&b".
        String commandRegex = "[.]{2}|[|&`]+|touch";
        Pattern pattern = Pattern.compile(commandRegex);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            throw new Exception(ResManager.loadKDString("该操作存在命令注入风险，请检查参数", "ProcessHelper_5", "bos-mc-init"));
        }
    }
}
