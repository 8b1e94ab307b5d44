/*
 * Builds a tax-control organization view during upgrade, before SQL scripts run. It inserts the
 * view schema row with a fixed id if it is missing. If that view then has no structure rows, it
 * saves a root node, copies each row of tctb_org_entity into bos_org_structure under the view, and
 * walks the tree from the root to derive paths, levels and leaf flags. A shared StringBuilder
 * collects progress text that becomes the upgrade log. The root must be saved before the walk
 * starts, because the walk finds each parent row by its org id and top-level entities point at
 * ROOTID.
 */
package kd.taxc.tctb.upgradeservice;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.ThrowableHelper;

public class OrgViewUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(OrgViewUpgradeService.class);
    private static final String NUMBER = "10_taxc";
    /**
     * Used both as the schema's id and as the view value that filters every structure row this
     * class reads or writes.
     */
    private static final long VIEWID = 947076820862300160L;
    /**
     * Org id of the root structure row; entities whose parentid is "-1" are attached under it.
     */
    private static final long ROOTID = 100000L;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder message = new StringBuilder(ResManager.loadKDString("执行组织视图脚本过程","OrgViewUpgradeService_0","taxc-tctb-formplugin",new Object[0]));
        // Success is reported unless building the tree failed; details appear in the log text or
        // in the error log.
        result.setSuccess(create(message));
        result.setLog(ResManager.loadKDString(message.toString(), "OrgViewUpgradeService_0", "OrgViewUpgradeService_1", new Object[0]));
        return result;
    }

    public boolean create(StringBuilder message){
        QFilter orgViewSchemafilter = new QFilter("id", QCP.equals, VIEWID);
        DynamicObjectCollection orgViewSchema = QueryServiceHelper.query("bos_org_viewschema", "id,number,name",
                new QFilter[] { orgViewSchemafilter });
        // An existing schema with this id is left unchanged.
        if(Objects.isNull(orgViewSchema) || orgViewSchema.isEmpty()){
            addViewSchema();
        }
        String orgFields = "id,org";
        QFilter viewFilter = new QFilter("view",QCP.equals,VIEWID);
        QFilter[] orgfilters = {viewFilter};
        DynamicObjectCollection structureRows = QueryServiceHelper.query("bos_org_structure", orgFields, orgfilters);
        // Population runs only when the view has no structure rows at all, so running the upgrade
        // again after a population skips it; a null query result also skips it.
        if(Objects.nonNull(structureRows) && structureRows.isEmpty()){
            // Failures in addViewOrg or updateOther land in the error log, not in the message,
            // and make create return false; rows saved before the failure stay saved.
            try {
                try {
                    saveRoot();
                    message.append(ResManager.loadKDString("1、保存根节点成功 。","OrgViewUpgradeService_2","taxc-tctb-formplugin",new Object[0]));
                } catch (Exception e) {
                    message.append(ResManager.loadKDString("1、保存根节点失败 。","OrgViewUpgradeService_3","taxc-tctb-formplugin",new Object[0])).append(e.getMessage());
                }
                addViewOrg(message);
                updateOther(ROOTID);
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
                return false;
            }
        }
        return true;
    }

    private void addViewSchema() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        dynamicObject.set("id",VIEWID);
        dynamicObject.set("number",NUMBER);
        dynamicObject.set("treetype","10");
        dynamicObject.set("isdefault","0");
        dynamicObject.set("status","C");
        dynamicObject.set("enable","1");
        dynamicObject.set("createtime",new Date());
        dynamicObject.set("name",getName());
        dynamicObject.set("treetypeid","10");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    private void addViewOrg(StringBuilder message) {
        // The empty filter array selects every entity row, ordered by parentid ascending.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_org_entity","id,name,number,parentid,orgfield",new QFilter[] {}," parentid asc ");

        for (DynamicObject orgObject : dynamicObjects) {
            DynamicObject taxcOrgObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            long id = orgObject.getLong("id");
            String name = orgObject.getString("name");
            String number = orgObject.getString("number");
            // Example: parentid "-1" gives parent 100000 (ROOTID); any other value is read as a
            // long id.
            Long parentid = "-1".equalsIgnoreCase(orgObject.getString("parentid")) ? ROOTID : orgObject.getLong("parentid");
            // Only the entity's own number, name and level 1 are stored here; updateOther later
            // prefixes the ancestors' values and corrects the level.
            taxcOrgObj.set("longnumber", number);
            taxcOrgObj.set("fullname", name);
            taxcOrgObj.set("level", 1);
            // Id and masterid reuse the entity id, and org holds the same id, so children's parent
            // values match the org lookup in updateOther.
            taxcOrgObj.set("id",id);
            taxcOrgObj.set("masterid",id);
            taxcOrgObj.set("view", VIEWID);
            taxcOrgObj.set("org", orgObject.getString("id"));
            taxcOrgObj.set("yzjorgid", "");
            taxcOrgObj.set("sortcode", 0);
            taxcOrgObj.set("isctrlunit", 1);
            taxcOrgObj.set("startdate", Utils.getDate(0));
            taxcOrgObj.set("enddate", Utils.getEndDate());
            taxcOrgObj.set("isleaf",Boolean.FALSE);
            taxcOrgObj.set("isbizunit",Boolean.FALSE);
            taxcOrgObj.set("isstatsum",Boolean.TRUE);
            taxcOrgObj.set("parent", parentid);
            taxcOrgObj.set("status", "C");
            taxcOrgObj.set("enable", "1");
            try {
                // Each row is saved on its own; a failed save is appended to the message and the
                // loop moves on to the next entity.
                SaveServiceHelper.save(new DynamicObject[] { taxcOrgObj });
                message.append(ResManager.loadKDString("新增组织","OrgViewUpgradeService_4","taxc-tctb-formplugin",new Object[0])).append(id).append(taxcOrgObj.get("fullname")).append(ResManager.loadKDString("插入成功","OrgViewUpgradeService_5","taxc-tctb-formplugin",new Object[0]));
            } catch (Exception e) {
                message.append(ResManager.loadKDString("新增组织","OrgViewUpgradeService_4","taxc-tctb-formplugin",new Object[0])).append(id).append(taxcOrgObj.get("fullname")).append(ResManager.loadKDString("更新失败","OrgViewUpgradeService_6","taxc-tctb-formplugin",new Object[0])).append(e.getMessage());
            }
        }
    }

    /**
     * Depth-first walk: loads the view's rows whose parent equals the given id, prefixes each with
     * its parent's path, saves it, then recurses on that row's org id. It stops at rows with no
     * children.
     */
    private void updateOther(long parent) {
        String selectFields = "id,number,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier,modifytime,sortcode";
        QFilter viewFilter = new QFilter("view", QCP.equals, VIEWID);
        QFilter childFilter = new QFilter("parent", QCP.equals, parent);
        QFilter[] filters =  {viewFilter, childFilter} ;
        DynamicObject[] orgCol = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        String parentFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier,modifytime,sortcode";
        QFilter parentFilter = new QFilter("org", QCP.equals, parent);
        QFilter[] parentfilters = {viewFilter, parentFilter};
        DynamicObjectCollection parentRows = QueryServiceHelper.query("bos_org_structure", parentFields, parentfilters);
        // Requires a structure row in this view whose org equals parent: the root from saveRoot,
        // or a child already saved by the caller level.
        DynamicObject parentObject = parentRows.get(0);
        String parentFullName = parentObject.getString("fullname");
        String parentLongnumber = parentObject.getString("longnumber");
        int parentLevel = parentObject.getInt("level");
        if (Objects.nonNull(orgCol) && orgCol.length > 0) {
            for (DynamicObject currentObj : orgCol) {
                Long org = currentObj.getDynamicObject("org").getLong("id");
                String currentName = currentObj.getString("fullname");
                String currentLongnumber = currentObj.getString("longnumber");
                // The parent was saved before this recursion, so its fullname already holds the
                // whole path. Example: parent "HQ" with child "East" gives "HQ_East", and
                // longnumber "01" with "0101" gives "01!0101".
                currentObj.set("fullname", parentFullName + "_" + currentName);
                currentObj.set("longnumber", parentLongnumber + "!" + currentLongnumber);
                // Example: a parent at level 1 makes this row level 2 and sortcode 2000001.
                currentObj.set("level", parentLevel + 1);
                currentObj.set("sortcode", getOrgSortCode(parentLevel + 1));
                currentObj.set("modifytime", new Date());
                QFilter filter = new QFilter("parent", QCP.equals, org);
                QFilter[] qFilters = {viewFilter, filter};
                // A row that no other row in this view names as parent becomes a leaf business
                // unit rather than a summary node.
                boolean exists = QueryServiceHelper.exists("bos_org_structure", qFilters);
                if (!exists){
                    currentObj.set("isleaf", Boolean.TRUE);
                    currentObj.set("isstatsum", Boolean.FALSE);
                    currentObj.set("isbizunit", Boolean.TRUE);
                }
                // The save comes before the recursive call so that the children's lookup reads
                // this row's updated fullname, longnumber and level.
                SaveServiceHelper.save(new DynamicObject[]{currentObj});
                updateOther(org);
            }
        }
    }

    /**
     * Example: level 3 gives 3 * 1000000 + 1 = 3000001.
     */
    private long getOrgSortCode(int level) {
        return level * 1000000 + 1;
    }

    /**
     * Copies number and name from the bos_org row with id ROOTID; get(0) needs that row to exist,
     * otherwise the exception is reported by create as a root save failure.
     */
    private void saveRoot() throws Exception {
        QFilter filter = new QFilter("id", QCP.equals, ROOTID);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] { filter });
        DynamicObject orgStrucObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        // Unlike the entity rows, the root row gets a newly generated id rather than reusing its
        // org id.
        long id = DBUtils.getLongId("bos_org_structure");
        orgStrucObj.set("id",id);
        orgStrucObj.set("masterid",id);
        orgStrucObj.set("view", VIEWID);
        orgStrucObj.set("org", ROOTID);
        orgStrucObj.set("longnumber", dynamicObjects.get(0).getString("number"));
        orgStrucObj.set("fullname", dynamicObjects.get(0).getString("name"));
        orgStrucObj.set("yzjorgid","");
        orgStrucObj.set("level", 1);
        orgStrucObj.set("sortcode", 0);
        orgStrucObj.set("isctrlunit", 1);
        orgStrucObj.set("isstatsum",Boolean.TRUE);
        orgStrucObj.set("isbizunit",Boolean.FALSE);
        orgStrucObj.set("startdate", Utils.getDate(0));
        orgStrucObj.set("enddate", Utils.getEndDate());
        orgStrucObj.set("status", "C");
        orgStrucObj.set("enable", "1");
        orgStrucObj.set("isleaf",Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] { orgStrucObj });
    }

    /**
     * Localized display name given to the view schema created in addViewSchema.
     */
    private static String getName() {
        return ResManager.loadKDString("税务管控视图默认方案", "OrgViewUpgradeService_7", "taxc-tctb-formplugin", new Object[0]);
    }
}
