/*
 * Does the host's part of an upgrade on the host platform's stand-in: puts the rows of ROWS_FILE
 * into the store (a row a line: an entity name, then field=value pairs separated by spaces), runs
 * the org view upgrade service as the host calls it, then prints the result and the built view.
 * Run: java -cp target/classes OrgViewUpgradeExample ROWS_FILE
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.upgradeservice.OrgViewUpgradeService;

public class OrgViewUpgradeExample {
    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] parts = line.trim().split("\\s+");
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                row.set(pair[0], pair[1]);
            }
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        IUpgradeService service = new OrgViewUpgradeService();
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "orgview.sql");
        System.out.println("success=" + result.isSuccess());
        System.out.println("log=" + result.getLog());
        print("bos_org_viewschema", "id,number,name,treetype,isdefault,status,enable");
        print("bos_org_structure", "id,org,parent,view,longnumber,fullname,level,sortcode,isleaf,isbizunit,isstatsum");
    }

    private static void print(String entity, String fields) {
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[0])) {
            StringBuilder line = new StringBuilder(entity);
            for (String field : fields.split(",")) {
                line.append(' ').append(field).append('=').append(row.get(field));
            }
            System.out.println(line);
        }
    }
}
