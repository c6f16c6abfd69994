/*
 * Stand-in for the host's self-upgrade engine kd.bos.mc.selfupgrade.SelfUpgradeController, which
 * is not rebuilt here. The patch description is the JSON file named by the system property
 * mc.patch. A run walks the three upgrade segments in the background and writes their logs, one
 * DM package per product of the patch; it changes nothing else. Its state is kept in memory.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SelfUpgradeController {

    private static final String[] SEGMENTS = {"APPSTORE_UPDATE", "STATIC_RESOURCE", "DATACENTER_UPDATE"};
    private static final long SEGMENT_MILLIS = 300;
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Run> RUNS = new ConcurrentHashMap<>();
    private static volatile Run running;

    private static class Run {
        final long id = IDS.incrementAndGet();
        final JSONArray products;
        final Map<String, JSONArray> segmentLogs = new ConcurrentHashMap<>();
        volatile String status = "RUNNING";
        volatile String step = SEGMENTS[0];
        volatile boolean canceled;

        Run(JSONArray products) {
            this.products = products;
            for (String segment : SEGMENTS) {
                segmentLogs.put(segment, new JSONArray());
            }
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("status", status);
            json.put("processCode", step);
            return json;
        }

        void execute() {
            for (String segment : SEGMENTS) {
                step = segment;
                JSONArray log = segmentLogs.get(segment);
                log.add(segment + " started");
                if (sleep() || canceled) {
                    log.add(segment + " canceled");
                    status = "CANCELED";
                    break;
                }
                if ("DATACENTER_UPDATE".equals(segment)) {
                    for (int i = 0; i < products.size(); i++) {
                        log.add("DM package applied: " + dmName(i));
                    }
                }
                log.add(segment + " finished");
            }
            if (!canceled) {
                status = "SUCCESS";
            }
            running = null;
        }

        String dmName(int index) {
            JSONObject product = products.getJSONObject(index);
            return product.getString("productNumber") + " " + product.getString("productVersion");
        }
    }

    private static boolean sleep() {
        try {
            Thread.sleep(SEGMENT_MILLIS);
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    public JSONObject getPatchDescription() throws Exception {
        String file = System.getProperty("mc.patch");
        if (file == null) {
            throw new IllegalStateException("No patch: the system property mc.patch is not set.");
        }
        return JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public JSONObject upgradeValidate(JSONObject params) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        try {
            if (getPatchDescription().getJSONArray("products") == null) {
                result.put("message", "The patch names no products.");
            } else if (running != null) {
                result.put("message", "An upgrade is already running: " + running.id);
            } else {
                result.put("success", true);
            }
        } catch (Exception e) {
            result.put("message", "The patch cannot be read: " + e.getMessage());
        }
        return result;
    }

    public synchronized long startUpgrade(JSONObject params) throws Exception {
        if (running != null) {
            return running.id;
        }
        Run run = new Run(getPatchDescription().getJSONArray("products"));
        RUNS.put(run.id, run);
        running = run;
        Thread thread = new Thread(run::execute, "mc-self-upgrade-" + run.id);
        thread.setDaemon(true);
        thread.start();
        return run.id;
    }

    public JSONObject getRunningLog() {
        Run run = running;
        return run == null ? new JSONObject() : run.toJson();
    }

    public void cancelUpgrade(long updateId) {
        getRun(updateId).canceled = true;
    }

    public JSONObject getStatusLog(long updateId) {
        return getRun(updateId).toJson();
    }

    public JSONArray getSegmentLog(long updateId, String processCode) {
        JSONArray log = getRun(updateId).segmentLogs.get(processCode);
        if (log == null) {
            throw new IllegalArgumentException("Unknown upgrade segment: " + processCode);
        }
        return new JSONArray(log);
    }

    public JSONArray listDMLog(long updateId) {
        Run run = getRun(updateId);
        JSONArray dms = new JSONArray();
        for (int i = 0; i < run.products.size(); i++) {
            JSONObject dm = new JSONObject();
            dm.put("id", i + 1L);
            dm.put("taskId", updateId * 1000 + i + 1);
            dm.put("name", run.dmName(i));
            dms.add(dm);
        }
        return dms;
    }

    public JSONObject getDMContentLog(long updateId, long id) {
        Run run = getRun(updateId);
        if (id < 1 || id > run.products.size()) {
            throw new IllegalArgumentException("Unknown DM package: " + id);
        }
        JSONObject log = new JSONObject();
        log.put("content", "DM package " + run.dmName((int) id - 1) + ": " + run.status);
        return log;
    }

    public JSONObject getDMLog(long taskId) {
        Run run = getRun(taskId / 1000);
        JSONObject log = new JSONObject();
        log.put("logs", "Task " + taskId + " of upgrade " + run.id + ": " + run.status);
        return log;
    }

    private static Run getRun(long updateId) {
        Run run = RUNS.get(updateId);
        if (run == null) {
            throw new IllegalArgumentException("Unknown upgrade: " + updateId);
        }
        return run;
    }
}
