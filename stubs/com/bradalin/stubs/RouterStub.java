/*
 * Stand-in for the cloud's router and the services behind it, which are not rebuilt. Tests and tries
 * start it on a free port of this machine and point AC.setRouterAddress at getAddress(). It answers
 * ACServiceClient's requests (POST /<service>/v<version>/<method>, a JSON body with "context" and
 * "fields"):
 * - "zc-analysis" records each event it is sent, with its sender's major domain, in events;
 * - "zc-timer-task" keeps the tasks of each device in memory;
 * - any other service answers with the request's own fields;
 * - a request that it can't read answers the error BAD_REQUEST.
 */
package com.bradalin.stubs;

import com.bradalin.service.ACMsg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RouterStub implements Closeable {
    public static final int BAD_REQUEST = 3001;
    public static final int NO_SUCH_TASK = 3002;

    /** An event that the analysis service was sent. */
    public static class Event {
        public final String name;
        public final String sender;

        Event(String name, String sender) {
            this.name = name;
            this.sender = sender;
        }
    }

    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final Map<Long, Map<Long, JSONObject>> tasks = new HashMap<Long, Map<Long, JSONObject>>();
    private long nextTaskId = 1;
    private final HttpServer server;

    public RouterStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = answer(exchange).toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JSONObject answer(HttpExchange exchange) {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            JSONObject context = request.getJSONObject("context");
            JSONObject fields = request.getJSONObject("fields");
            String method = path[3];
            if (path[1].equals("zc-analysis")) {
                events.add(new Event(fields.getString("name"), context.getString("majorDomain")));
                return reply(method, new JSONObject());
            }
            if (path[1].equals("zc-timer-task")) {
                return timer(method, context, fields);
            }
            return reply(method, fields);
        } catch (Exception e) {
            return error(BAD_REQUEST, "bad request: " + e);
        }
    }

    private synchronized JSONObject timer(String method, JSONObject context, JSONObject fields) throws JSONException {
        long deviceId = fields.getLong("deviceId");
        Map<Long, JSONObject> device = tasks.get(deviceId);
        if (device == null) {
            device = new LinkedHashMap<Long, JSONObject>();
            tasks.put(deviceId, device);
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (method.equals("listTasks")) {
            return reply(method, new JSONObject().put("tasks", new JSONArray(device.values())));
        }
        JSONObject task;
        if (method.equals("addTask")) {
            task = new JSONObject().put("taskId", nextTaskId++).put("userId", context.getLong("userId"))
                    .put("createTime", now).put("status", 1);
            device.put(task.getLong("taskId"), task);
        } else {
            task = device.get(fields.getLong("taskId"));
            if (task == null) {
                return error(NO_SUCH_TASK, "no task " + fields.getLong("taskId") + " on device " + deviceId);
            }
        }
        if (method.equals("addTask") || method.equals("modifyTask")) {
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("taskId")) {
                    task.put(key, fields.get(key));
                }
            }
            task.put("modifyTime", now);
        } else if (method.equals("startTask") || method.equals("stopTask")) {
            task.put("status", method.equals("startTask") ? 1 : 0);
        } else if (method.equals("deleteTask")) {
            device.remove(task.getLong("taskId"));
        } else {
            return error(BAD_REQUEST, "no method " + method);
        }
        return reply(method, task);
    }

    private static JSONObject reply(String name, JSONObject fields) {
        try {
            return new JSONObject().put("name", name).put("fields", fields);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String text) {
        try {
            return reply(ACMsg.ERR_MSG, new JSONObject().put("errorCode", code).put("error", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
