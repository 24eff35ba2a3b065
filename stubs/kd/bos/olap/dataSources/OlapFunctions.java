// Part of the OLAP server stand-in: the server functions the code calls (metadata names, measures, missing members, server info, shield rules, member lists, transaction history).
package kd.bos.olap.dataSources;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.OlapServer.Cube;
import kd.bos.olap.dataSources.OlapServer.Dim;

final class OlapFunctions {
    private OlapFunctions() {
    }

    /**
     * Functions are answered from the local H2 tables rather than by an OLAP server, and a name
     * outside this switch throws KDException.
     */
    static PropertyBag call(String catalog, FunctionCommandInfo info) {
        PropertyBag in = info.getParameters() == null ? new PropertyBag() : info.getParameters();
        PropertyBag out = new PropertyBag();
        switch (info.getName()) {
            case "getMetadataNames":
                metadataNames(catalog, in, out);
                break;
            case "getCubeMeasures": {
                JSONArray measures = new JSONArray();
                for (Object[] r : OlapServer.query("SELECT fmeasure, fdatatype FROM olap_measure WHERE fcube = ? ORDER BY fseq",
                        OlapServer.requireCube(catalog).name)) {
                    JSONObject m = new JSONObject(true);
                    m.put("name", r[0]);
                    m.put("dataType", r[1]);
                    measures.add(m);
                }
                out.set("measures", measures.toJSONString());
                break;
            }
            case "getNotExistMembers": {
                Cube cube = OlapServer.requireCube(catalog);
                Dim dim = cube.dimMap.get(in.get("dimension"));
                JSONArray missing = new JSONArray();
                for (Object m : JSON.parseArray(in.get("members"))) {
                    if (dim == null || !dim.members.containsKey(String.valueOf(m))) {
                        missing.add(String.valueOf(m));
                    }
                }
                out.set("result", missing.toJSONString());
                break;
            }
            case "getServerInfo": {
                JSONObject version = new JSONObject(true);
                // The version reported here is the stub's fixed constants, not the version of a
                // running OLAP server.
                version.put("majorVersion", String.valueOf(OlapServer.MAJOR_VERSION));
                version.put("minorVersion", String.valueOf(OlapServer.MINOR_VERSION));
                version.put("stringValue", OlapServer.VERSION);
                out.set("version", version.toJSONString());
                break;
            }
            case "getAggShieldRules": {
                JSONArray rules = new JSONArray();
                for (Object[] r : OlapServer.query("SELECT fname, fdimensions FROM olap_aggshieldrule WHERE fcube = ? ORDER BY fname",
                        OlapServer.requireCube(catalog).name)) {
                    JSONObject rule = new JSONObject(true);
                    rule.put("name", r[0]);
                    rule.put("dimensions", JSON.parseArray((String) r[1]));
                    rules.add(rule);
                }
                out.set("result", rules.toJSONString());
                break;
            }
            case "getDifferenceMemberList":
                differenceMemberList(catalog, in, out);
                break;
            case "queryTransactionTraceInfo":
                transactionTraceInfo(catalog, in, out);
                break;
            case "queryTransactionCommandInfo": {
                JSONArray commands = new JSONArray();
                for (Object id : JSON.parseArray(in.get("transactionIds"))) {
                    Object command = OlapServer.queryOne("SELECT fcommand FROM olap_transaction WHERE fid = ?",
                            Long.parseLong(String.valueOf(id)));
                    if (command != null) {
                        commands.add(command);
                    }
                }
                out.set("commands", commands.toJSONString());
                break;
            }
            default:
                throw new KDException("the OLAP server has no function " + info.getName());
        }
        return out;
    }

    /**
     * With a catalog, path "" is the cube and a path names one of its dimensions; without, path ""
     * is the server and a path names a cube. children lists what is inside, one name a line: the
     * cubes, a cube's dimensions and measures, a dimension's members.
     */
    private static void metadataNames(String catalog, PropertyBag in, PropertyBag out) {
        String path = in.get("path") == null ? "" : in.get("path");
        boolean children = "true".equalsIgnoreCase(in.get("children"));
        List<String> names = new ArrayList<>();
        boolean exist;
        String cubeName = catalog != null ? catalog : path.isEmpty() ? null : path.split("\\.", 2)[0];
        String dimName = catalog != null ? (path.isEmpty() ? null : path) : path.contains(".") ? path.split("\\.", 2)[1] : null;
        if (cubeName == null) {
            exist = true;
            for (Object[] r : OlapServer.query("SELECT fcube FROM olap_cube ORDER BY fcube")) {
                names.add((String) r[0]);
            }
        } else {
            Cube cube = OlapServer.loadCube(cubeName);
            if (cube == null) {
                exist = false;
            } else if (dimName == null) {
                exist = true;
                names.addAll(cube.dims);
                names.addAll(cube.measures);
            } else {
                Dim dim = cube.dimMap.get(dimName);
                exist = dim != null;
                if (dim != null) {
                    names.addAll(dim.members.keySet());
                }
            }
        }
        out.set("exist", String.valueOf(exist));
        if (children) {
            out.set("children", String.join("\n", names));
        }
    }

    /** For each dimension, in the order of its index: how many members it has and the first count of them. */
    private static void differenceMemberList(String catalog, PropertyBag in, PropertyBag out) {
        Cube cube = OlapServer.requireCube(in.get("cubeName") != null ? in.get("cubeName") : catalog);
        int count = in.get("count") == null ? Integer.MAX_VALUE : Integer.parseInt(in.get("count"));
        Map<Integer, String> byIndex = new TreeMap<>();
        JSONObject dims = JSON.parseObject(in.get("dimension2Index"));
        for (String d : dims.keySet()) {
            byIndex.put(dims.getInteger(d), d);
        }
        JSONArray result = new JSONArray();
        for (String d : byIndex.values()) {
            Dim dim = OlapServer.requireDim(cube, d);
            List<String> list = new ArrayList<>(dim.members.keySet());
            JSONObject entry = new JSONObject(true);
            entry.put("dimension", d);
            entry.put("maxIdx", list.size());
            entry.put("list", list.size() > count ? list.subList(0, count) : list);
            result.add(entry);
        }
        out.set("result", result.toJSONString());
    }

    /**
     * The values written to the cells that cellKey names (one Dim-to-member map, or a list of them,
     * whose position each row reports as cellKeyIndex) since deadlineTime, newest first, limit rows
     * a page; nextToken is where the next page starts, empty when there is none.
     */
    private static void transactionTraceInfo(String catalog, PropertyBag in, PropertyBag out) {
        Cube cube = OlapServer.requireCube(catalog);
        Object parsed = JSON.parse(in.get("cellKey"));
        List<Map<String, String>> keys = new ArrayList<>();
        for (Object o : parsed instanceof JSONArray ? (JSONArray) parsed : java.util.Collections.singletonList(parsed)) {
            Map<String, String> key = new LinkedHashMap<>();
            JSONObject k = (JSONObject) o;
            for (String d : k.keySet()) {
                key.put(d, k.getString(d));
            }
            keys.add(key);
        }
        Date since = OlapServer.parseTime(in.get("deadlineTime"));
        int limit = in.get("limit") == null || in.get("limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(in.get("limit"));
        int offset = in.get("nextToken") == null || in.get("nextToken").isEmpty() ? 0 : Integer.parseInt(in.get("nextToken"));
        String measure = in.get("measureName");
        JSONArray history = new JSONArray();
        int matched = 0;
        boolean more = false;
        for (Object[] r : OlapServer.query("SELECT h.ftransactionid, t.ftraceid, t.ftime, h.fkey, h.fmeasure, h.fvaluetype, h.fvalue "
                + "FROM olap_cellhistory h JOIN olap_transaction t ON t.fid = h.ftransactionid WHERE h.fcube = ? "
                + "ORDER BY t.ftime DESC, h.ftransactionid DESC", cube.name)) {
            if (since != null && ((Timestamp) r[2]).before(since) || measure != null && !measure.equals(r[4])) {
                continue;
            }
            Map<String, String> cellKey = OlapServer.parseKey((String) r[3]);
            int index = -1;
            for (int i = 0; i < keys.size() && index < 0; i++) {
                if (cellKey.entrySet().containsAll(keys.get(i).entrySet())) {
                    index = i;
                }
            }
            if (index < 0) {
                continue;
            }
            if (matched++ < offset) {
                continue;
            }
            if (history.size() == limit) {
                more = true;
                break;
            }
            JSONObject row = new JSONObject(true);
            row.put("transactionId", r[0]);
            String traceId = (String) r[1];
            row.put("traceId", traceId != null && traceId.matches("-?\\d+") ? Long.valueOf(traceId) : null);
            row.put("time", OlapServer.formatTime((Timestamp) r[2]));
            row.put("value", OlapServer.decode((String) r[5], (String) r[6]));
            row.put("cellKeyIndex", index);
            history.add(row);
        }
        out.set("history", history.toJSONString());
        out.set("nextToken", more ? String.valueOf(offset + history.size()) : "");
    }
}
