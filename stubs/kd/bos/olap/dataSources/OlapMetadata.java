// Part of the OLAP server stand-in: metadata commands (cubes, dimensions, members, measures, partitions, aggregation shield rules) and recovery.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.OlapServer.Cell;
import kd.bos.olap.dataSources.OlapServer.Cube;

final class OlapMetadata {
    private OlapMetadata() {
    }

    static void execute(String catalog, MetadataCommandInfo cmd) {
        if (cmd.getMetadataType() == null) {
            throw new KDException("a metadata command needs a metadata type");
        }
        switch (cmd.getMetadataType()) {
            case Cube:
                cube(cmd.getName() != null ? cmd.getName() : catalog, cmd);
                break;
            case Dimension:
                dimension(OlapServer.requireCube(owner(cmd, catalog)), cmd);
                break;
            case Member:
                member(cmd, catalog);
                break;
            case Measure:
                measure(OlapServer.requireCube(owner(cmd, catalog)), cmd);
                break;
            case Partition:
                partition(OlapServer.requireCube(owner(cmd, catalog)), cmd);
                break;
            default:
                aggShieldRule(OlapServer.requireCube(owner(cmd, catalog)), cmd);
                break;
        }
    }

    private static String owner(MetadataCommandInfo cmd, String catalog) {
        String owner = cmd.getOwnerUniqueName();
        if (owner == null || owner.isEmpty()) {
            return catalog;
        }
        int dot = owner.indexOf('.');
        return dot < 0 ? owner : owner.substring(0, dot);
    }

    // ------------------------------------------------------------------ cube

    private static void cube(String name, MetadataCommandInfo cmd) {
        if (name == null || name.isEmpty()) {
            throw new KDException("a cube command needs the cube name");
        }
        boolean exists = OlapServer.loadCube(name) != null;
        CommandTypes action = OlapServer.action(cmd);
        if (action == CommandTypes.drop) {
            if (!exists) {
                throw new KDException("cube " + name + " does not exist");
            }
            for (String table : new String[]{"olap_cell", "olap_member", "olap_dimension", "olap_measure",
                    "olap_partition", "olap_aggshieldrule", "olap_cube"}) {
                OlapServer.exec("DELETE FROM " + table + " WHERE fcube = ?", name);
            }
            return;
        }
        if (action == CommandTypes.create && exists) {
            throw new KDException("cube " + name + " already exists");
        }
        if (action == CommandTypes.alter && !exists) {
            throw new KDException("cube " + name + " does not exist");
        }
        Map<String, String> properties = new TreeMap<>(cmd.getProperties().asMap());
        boolean clearAll = "true".equalsIgnoreCase(properties.remove("ClearAll"));
        if (!exists) {
            OlapServer.exec("INSERT INTO olap_cube (fcube, fproperties, fcreatetime) VALUES (?, ?, ?)",
                    name, JSON.toJSONString(properties), new Timestamp(System.currentTimeMillis()));
        } else if (!properties.isEmpty()) {
            JSONObject old = JSON.parseObject((String) OlapServer.queryOne("SELECT fproperties FROM olap_cube WHERE fcube = ?", name));
            old.putAll(properties);
            OlapServer.exec("UPDATE olap_cube SET fproperties = ? WHERE fcube = ?", old.toJSONString(), name);
        }
        if (clearAll) {
            OlapServer.exec("DELETE FROM olap_cell WHERE fcube = ?", name);
        }
    }

    // ------------------------------------------------------------------ dimension

    private static void dimension(Cube cube, MetadataCommandInfo cmd) {
        String name = cmd.getName();
        boolean exists = cube.dimMap.containsKey(name);
        CommandTypes action = OlapServer.action(cmd);
        if (action == CommandTypes.drop) {
            if (!exists) {
                throw new KDException("dimension " + name + " does not exist in cube " + cube.name);
            }
            OlapServer.exec("DELETE FROM olap_member WHERE fcube = ? AND fdimension = ?", cube.name, name);
            OlapServer.exec("DELETE FROM olap_dimension WHERE fcube = ? AND fdimension = ?", cube.name, name);
            OlapServer.exec("DELETE FROM olap_partition WHERE fcube = ? AND fdimension = ?", cube.name, name);
            rekeyCells(cube, name, null);
            return;
        }
        if (action == CommandTypes.create && exists) {
            throw new KDException("dimension " + name + " already exists in cube " + cube.name);
        }
        if (action == CommandTypes.alter && !exists) {
            throw new KDException("dimension " + name + " does not exist in cube " + cube.name);
        }
        String properties = JSON.toJSONString(new TreeMap<>(cmd.getProperties().asMap()));
        if (!exists) {
            int seq = ((Number) OlapServer.queryOne("SELECT COALESCE(MAX(fseq), 0) + 1 FROM olap_dimension WHERE fcube = ?", cube.name)).intValue();
            OlapServer.exec("INSERT INTO olap_dimension (fcube, fdimension, fseq, fdefaultmember, fallownull, fsimplemember, "
                            + "fautocreate, fproperties) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", cube.name, name, seq,
                    cmd.getDefaultMemberName(), cmd.isAllowNull(), cmd.isSupportSimpleMember(), cmd.isAutoCreateSimpleMember(), properties);
            rekeyCells(cube, name, cmd.getDefaultMemberName());
        } else {
            OlapServer.exec("UPDATE olap_dimension SET fdefaultmember = ?, fallownull = ?, fsimplemember = ?, fautocreate = ?, "
                            + "fproperties = ? WHERE fcube = ? AND fdimension = ?", cmd.getDefaultMemberName(), cmd.isAllowNull(),
                    cmd.isSupportSimpleMember(), cmd.isAutoCreateSimpleMember(), properties, cube.name, name);
        }
    }

    /**
     * Adds a dimension to the key of every stored cell (at member), or takes it out (member null);
     * cells that then share a key are added up.
     */
    private static void rekeyCells(Cube cube, String dim, String member) {
        List<Cell> cells = OlapServer.loadCells(cube.name);
        if (cells.isEmpty()) {
            return;
        }
        if (member == null && cube.dimMap.containsKey(dim) == false) {
            throw new KDException("the cube " + cube.name + " holds data; the new dimension " + dim + " needs a default member");
        }
        Map<String, Object> merged = new java.util.LinkedHashMap<>();
        for (Cell c : cells) {
            Map<String, String> key = new TreeMap<>(c.key);
            if (member == null) {
                key.remove(dim);
            } else {
                key.put(dim, member);
            }
            String id = OlapServer.keyText(key) + '\u0001' + c.measure;
            Object old = merged.get(id);
            BigDecimal a = OlapServer.number(old);
            BigDecimal b = OlapServer.number(c.value);
            merged.put(id, old != null && a != null && b != null ? a.add(b) : c.value);
        }
        OlapServer.exec("DELETE FROM olap_cell WHERE fcube = ?", cube.name);
        for (Map.Entry<String, Object> e : merged.entrySet()) {
            String[] keyAndMeasure = e.getKey().split("\u0001", 2);
            String[] enc = OlapServer.encode(e.getValue());
            OlapServer.exec("INSERT INTO olap_cell (fcube, fkey, fmeasure, fvaluetype, fvalue) VALUES (?, ?, ?, ?, ?)",
                    cube.name, keyAndMeasure[0], keyAndMeasure[1], enc[0], enc[1]);
        }
    }

    // ------------------------------------------------------------------ member

    private static void member(MetadataCommandInfo cmd, String catalog) {
        String owner = cmd.getOwnerUniqueName();
        if (owner == null || owner.indexOf('.') < 0) {
            throw new KDException("a member command needs the owner \"cube.dimension\"");
        }
        int dot = owner.indexOf('.');
        Cube cube = OlapServer.requireCube(owner.substring(0, dot));
        String dim = owner.substring(dot + 1);
        OlapServer.Dim d = OlapServer.requireDim(cube, dim);
        CommandTypes action = OlapServer.action(cmd);
        boolean allowReferenced = "true".equalsIgnoreCase(cmd.getProperties().get("allowDropMemberWhenRowReferenced"));
        long seq = OlapServer.nextMemberSeq(cube.name, dim);
        for (MetadataItem item : cmd.getItems()) {
            String name = item.getName();
            boolean exists = d.members.containsKey(name);
            if (action == CommandTypes.drop) {
                if (!exists) {
                    throw new KDException("member " + name + " does not exist in dimension " + dim);
                }
                List<Cell> referencing = new ArrayList<>();
                for (Cell c : OlapServer.loadCells(cube.name)) {
                    if (name.equals(c.key.get(dim))) {
                        referencing.add(c);
                    }
                }
                if (!referencing.isEmpty() && !allowReferenced) {
                    throw new KDException("member " + name + " of dimension " + dim + " is referenced by data");
                }
                for (Cell c : referencing) {
                    OlapServer.exec("DELETE FROM olap_cell WHERE fcube = ? AND fkey = ? AND fmeasure = ?", cube.name, c.keyText, c.measure);
                }
                OlapServer.exec("DELETE FROM olap_member WHERE fcube = ? AND fdimension = ? AND fnumber = ?", cube.name, dim, name);
                OlapServer.exec("UPDATE olap_member SET fparent = NULL, faggfactor = 1 WHERE fcube = ? AND fdimension = ? AND fparent = ?",
                        cube.name, dim, name);
                d.members.remove(name);
                continue;
            }
            if (action == CommandTypes.create && exists) {
                throw new KDException("member " + name + " already exists in dimension " + dim);
            }
            if (!exists) {
                if (action == CommandTypes.alter) {
                    throw new KDException("member " + name + " does not exist in dimension " + dim);
                }
                OlapServer.createMember(cube.name, dim, name, seq++);
                d.members.put(name, new OlapServer.Member(name));
            }
            if (item.getProperties().contains("storageType")) {
                String storageType = item.getProperties().get("storageType");
                OlapServer.exec("UPDATE olap_member SET fstoragetype = ? WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                        storageType == null || storageType.isEmpty() ? null : storageType, cube.name, dim, name);
            }
            if (item instanceof MemberMetadataItem) {
                MemberMetadataItem member = (MemberMetadataItem) item;
                if (member.getMemberAggShieldRule() != null) {
                    OlapServer.exec("UPDATE olap_member SET faggshieldrule = ? WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                            member.getMemberAggShieldRule(), cube.name, dim, name);
                }
                if (member.getFactors() != null) {
                    for (AggFactorMetadataItem factor : member.getFactors()) {
                        if (!d.members.containsKey(factor.getName())) {
                            throw new KDException("member " + factor.getName() + " does not exist in dimension " + dim);
                        }
                        if (OlapServer.cover(d, name, factor.getName()) != null) {
                            throw new KDException("member " + factor.getName() + " cannot be a child of its descendant " + name);
                        }
                        OlapServer.exec("UPDATE olap_member SET fparent = ?, faggfactor = ? WHERE fcube = ? AND fdimension = ? AND fnumber = ?",
                                name, factor.getFactor(), cube.name, dim, factor.getName());
                        d.members.get(factor.getName()).parent = name;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ measure, partition, shield rule

    private static void measure(Cube cube, MetadataCommandInfo cmd) {
        String name = cmd.getName();
        boolean exists = cube.measures.contains(name);
        CommandTypes action = OlapServer.action(cmd);
        if (action == CommandTypes.drop) {
            if (!exists) {
                throw new KDException("measure " + name + " does not exist in cube " + cube.name);
            }
            OlapServer.exec("DELETE FROM olap_cell WHERE fcube = ? AND fmeasure = ?", cube.name, name);
            OlapServer.exec("DELETE FROM olap_measure WHERE fcube = ? AND fmeasure = ?", cube.name, name);
            return;
        }
        if (action == CommandTypes.create && exists) {
            throw new KDException("measure " + name + " already exists in cube " + cube.name);
        }
        if (cube.dimMap.containsKey(name)) {
            throw new KDException(name + " is a dimension of cube " + cube.name);
        }
        String dataType = cmd.getDataType() == null ? null : cmd.getDataType().name();
        if (!exists) {
            if (action == CommandTypes.alter) {
                throw new KDException("measure " + name + " does not exist in cube " + cube.name);
            }
            OlapServer.exec("INSERT INTO olap_measure (fcube, fmeasure, fdatatype, faggshieldrule, fseq) VALUES (?, ?, ?, ?, ?)",
                    cube.name, name, dataType, cmd.getMeasureAggShieldRule(), cube.measures.size() + 1);
        } else {
            if (dataType != null) {
                OlapServer.exec("UPDATE olap_measure SET fdatatype = ? WHERE fcube = ? AND fmeasure = ?", dataType, cube.name, name);
            }
            if (cmd.getMeasureAggShieldRule() != null) {
                OlapServer.exec("UPDATE olap_measure SET faggshieldrule = ? WHERE fcube = ? AND fmeasure = ?",
                        cmd.getMeasureAggShieldRule(), cube.name, name);
            }
        }
    }

    private static void partition(Cube cube, MetadataCommandInfo cmd) {
        for (String p : cmd.getPartitions()) {
            OlapServer.requireDim(cube, p);
        }
        CommandTypes action = OlapServer.action(cmd);
        if (action == CommandTypes.repair || action == CommandTypes.drop) {
            OlapServer.exec("DELETE FROM olap_partition WHERE fcube = ?", cube.name);
        }
        if (action != CommandTypes.drop) {
            for (String p : cmd.getPartitions()) {
                OlapServer.exec("MERGE INTO olap_partition (fcube, fdimension) KEY (fcube, fdimension) VALUES (?, ?)", cube.name, p);
            }
        }
    }

    private static void aggShieldRule(Cube cube, MetadataCommandInfo cmd) {
        CommandTypes action = OlapServer.action(cmd);
        for (MetadataItem item : cmd.getItems()) {
            boolean exists = OlapServer.queryOne("SELECT fname FROM olap_aggshieldrule WHERE fcube = ? AND fname = ?",
                    cube.name, item.getName()) != null;
            if (action == CommandTypes.drop) {
                OlapServer.exec("DELETE FROM olap_aggshieldrule WHERE fcube = ? AND fname = ?", cube.name, item.getName());
                continue;
            }
            if (action == CommandTypes.create && exists) {
                throw new KDException("aggregation shield rule " + item.getName() + " already exists in cube " + cube.name);
            }
            List<String> dims = item instanceof AggShieldRuleBlackListMetadataItem
                    ? ((AggShieldRuleBlackListMetadataItem) item).getDimensionList() : new ArrayList<>();
            for (String dim : dims) {
                OlapServer.requireDim(cube, dim);
            }
            OlapServer.exec("MERGE INTO olap_aggshieldrule (fcube, fname, fdimensions) KEY (fcube, fname) VALUES (?, ?, ?)",
                    cube.name, item.getName(), JSON.toJSONString(dims));
        }
    }

    // ------------------------------------------------------------------ recovery

    /**
     * Reads a cube from a JSON backup file: {"dimensions":[{"name","defaultMember","members":
     * [{"number","parent","factor","storageType"}]}], "measures":[{"name","dataType"}],
     * "cells":[{"key":{"dimension":"member"},"measure","value"}]}. The cube must not exist yet.
     */
    static void recover(RecoveryCommandInfo info) {
        String name = info.getCubeName();
        if (OlapServer.loadCube(name) != null) {
            throw new KDException("cube " + name + " already exists");
        }
        JSONObject backup = JSON.parseObject(OlapServer.readFile(info.getFile().getPath()));
        OlapServer.exec("INSERT INTO olap_cube (fcube, fproperties, fcreatetime) VALUES (?, ?, ?)",
                name, "{}", new Timestamp(System.currentTimeMillis()));
        JSONArray dims = OlapServer.array(backup.get("dimensions"));
        for (int i = 0; i < dims.size(); i++) {
            JSONObject dim = dims.getJSONObject(i);
            OlapServer.exec("INSERT INTO olap_dimension (fcube, fdimension, fseq, fdefaultmember, fallownull, fsimplemember, "
                    + "fautocreate, fproperties) VALUES (?, ?, ?, ?, FALSE, FALSE, FALSE, '{}')", name, dim.getString("name"), i + 1,
                    dim.getString("defaultMember"));
            JSONArray members = OlapServer.array(dim.get("members"));
            for (int j = 0; j < members.size(); j++) {
                JSONObject m = members.getJSONObject(j);
                OlapServer.exec("INSERT INTO olap_member (fcube, fdimension, fnumber, fparent, faggfactor, fstoragetype, fseq) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?)", name, dim.getString("name"), m.getString("number"), m.getString("parent"),
                        m.getInteger("factor") == null ? 1 : m.getInteger("factor"), m.getString("storageType"), j + 1);
            }
        }
        JSONArray measures = OlapServer.array(backup.get("measures"));
        for (int i = 0; i < measures.size(); i++) {
            JSONObject m = measures.getJSONObject(i);
            OlapServer.exec("INSERT INTO olap_measure (fcube, fmeasure, fdatatype, fseq) VALUES (?, ?, ?, ?)",
                    name, m.getString("name"), m.getString("dataType"), i + 1);
        }
        Cube cube = OlapServer.requireCube(name);
        JSONArray cells = OlapServer.array(backup.get("cells"));
        long tx = OlapServer.newTransaction(name, null, info.toString());
        for (int i = 0; i < cells.size(); i++) {
            JSONObject c = cells.getJSONObject(i);
            Map<String, String> key = new HashMap<>();
            JSONObject k = c.getJSONObject("key");
            for (String d : k.keySet()) {
                key.put(d, k.getString(d));
            }
            OlapServer.requireMeasure(cube, c.getString("measure"));
            OlapServer.writeCell(name, OlapServer.fullKey(cube, key, true), c.getString("measure"), c.get("value"), tx);
        }
    }
}
