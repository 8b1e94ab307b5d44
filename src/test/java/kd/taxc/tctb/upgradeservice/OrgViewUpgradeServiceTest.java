/*
 * Tests for the org view upgrade service, run against the in-memory store. Each test empties the
 * shared store, saves source rows with save, and runs upgrade with the success flag it expects. It
 * then reads back bos_org_viewschema and bos_org_structure through query and checks the log text.
 */
package kd.taxc.tctb.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgViewUpgradeServiceTest {
    /**
     * Expected id of the schema row, and the view every structure row must point to.
     */
    private static final long VIEWID = 947076820862300160L;

    @Before
    public void emptyStore() {
        // STORE is static, so rows from an earlier test would otherwise stay and break row counts
        // such as the four expected below.
        QueryServiceHelper.STORE.clear();
    }

    private static void save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // Arguments alternate name then value, so an odd count throws at i + 1; saving again
            // with an existing id replaces that row.
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    /** East and West under the root, Shanghai under East; saved out of parentid order. */
    private static void saveEntities() {
        // Ids and parentids are text, and the child comes first, so a build that only handles
        // parents saved before their children would fail.
        save("tctb_org_entity", "id", "1003", "name", "Shanghai", "number", "010101", "parentid", "1001");
        save("tctb_org_entity", "id", "1001", "name", "East", "number", "0101", "parentid", "-1");
        save("tctb_org_entity", "id", "1002", "name", "West", "number", "0102", "parentid", "-1");
    }

    private static String upgrade(boolean success) {
        UpgradeResult result = new OrgViewUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "orgview.sql");
        // Fails the calling test at once when the flag differs; the log is returned for the test's
        // own checks.
        assertEquals(success, result.isSuccess());
        return result.getLog();
    }

    private static DynamicObjectCollection query(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[0]);
    }

    private static Map<Long, DynamicObject> structureByOrg() {
        Map<Long, DynamicObject> rows = new HashMap<>();
        // Keyed by org id, so two rows for one org would leave only the last in the map.
        for (DynamicObject row : query("bos_org_structure", "org,parent,view,longnumber,fullname,level,sortcode,isleaf,isbizunit,isstatsum")) {
            rows.put(row.getLong("org"), row);
        }
        return rows;
    }

    private static void assertRow(DynamicObject row, long parent, String fullname, String longnumber, int level, long sortcode, boolean leaf) {
        assertEquals(VIEWID, row.getLong("view"));
        assertEquals(parent, row.getLong("parent"));
        assertEquals(fullname, row.getString("fullname"));
        assertEquals(longnumber, row.getString("longnumber"));
        assertEquals(level, row.getInt("level"));
        assertEquals(sortcode, row.getLong("sortcode"));
        // A leaf must be a business unit and not a summary node; a non-leaf is the reverse.
        assertEquals(leaf, row.get("isleaf"));
        assertEquals(leaf, row.get("isbizunit"));
        assertEquals(!leaf, row.get("isstatsum"));
    }

    @Test
    public void buildsViewUnderRootFromEntities() {
        save("bos_org", "id", "100000", "number", "01", "name", "HQ");
        saveEntities();

        String log = upgrade(true);

        DynamicObject schema = query("bos_org_viewschema", "id,number,name").get(0);
        assertEquals(VIEWID, schema.getLong("id"));
        assertEquals("10_taxc", schema.getString("number"));
        assertEquals("税务管控视图默认方案", schema.getString("name"));
        Map<Long, DynamicObject> rows = structureByOrg();
        assertEquals(4, rows.size());
        assertRow(rows.get(100000L), 0L, "HQ", "01", 1, 0L, false);
        // Siblings share a sortcode, and the asserted codes follow the level: level 2 gives
        // 2000001 and level 3 gives 3000001.
        assertRow(rows.get(1001L), 100000L, "HQ_East", "01!0101", 2, 2000001L, false);
        assertRow(rows.get(1002L), 100000L, "HQ_West", "01!0102", 2, 2000001L, true);
        assertRow(rows.get(1003L), 1001L, "HQ_East_Shanghai", "01!0101!010101", 3, 3000001L, true);
        // Inserts are logged in id order 1001, 1002, 1003, not in the order the rows were saved.
        assertEquals("执行组织视图脚本过程1、保存根节点成功 。新增组织1001East插入成功新增组织1002West插入成功新增组织1003Shanghai插入成功", log);
    }

    @Test
    public void keepsExistingSchemaAndPopulatedView() {
        save("bos_org_viewschema", "id", VIEWID, "number", "custom", "name", "Custom");
        save("bos_org_structure", "id", 1L, "org", 100000L, "view", VIEWID, "fullname", "HQ");
        save("bos_org", "id", "100000", "number", "01", "name", "HQ");
        saveEntities();

        // With the schema and a populated view already saved, the log stays at its heading and
        // nothing is added.
        assertEquals("执行组织视图脚本过程", upgrade(true));

        DynamicObjectCollection schemas = query("bos_org_viewschema", "number,name");
        assertEquals(1, schemas.size());
        assertEquals("Custom", schemas.get(0).getString("name"));
        assertEquals(1, structureByOrg().size());
    }

    @Test
    public void failsOnMissingRootAndStillSavesEntities() {
        saveEntities();

        String log = upgrade(false);

        // The failure text is followed by at least one character before the entity inserts, which
        // still take place.
        assertTrue(log, log.matches("执行组织视图脚本过程1、保存根节点失败 。.+新增组织1001East插入成功.*"));
        Map<Long, DynamicObject> rows = structureByOrg();
        assertEquals(3, rows.size());
        // Without a root, the fullname carries no root prefix.
        assertEquals("East", rows.get(1001L).getString("fullname"));
    }
}
