/*
 * Lists the configuration instances of one group as id/description pairs for selection lists.
 * enumInstances builds a ConfigInstance query that filters on group and, optionally, on instance
 * type. It fetches only the name, type and group columns, ordered by instance name, and runs the
 * query through the handler from FndConnectHandlerFactory. The rows become EnumView entries:
 * either one per instance name, minus a skip list, or one per distinct instance type. enumQueues
 * applies this to the MessageQueues group and puts DEFAULT first.
 */
package ifs.fnd.connect.admin;

import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.enumeration.ConfigInstanceGroupEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstance;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSortField;

import java.util.ArrayList;
import java.util.List;

public class ConnectAdministrationFndImpl {

    /**
     * Holds one list entry; the views built here carry the same text in id and description.
     * compareTo looks at id alone, so the description never affects ordering.
     */
    public static class EnumView implements Comparable<EnumView> {

        private String id;
        private String description;

        public EnumView() {
        }

        public EnumView(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public int compareTo(EnumView o) {
            return id.compareTo(o.id);
        }
    }

    /**
     * Unless allQueues is set, ERROR and TRASHCAN are passed as the skip list. The first entry
     * with id DEFAULT is moved to index 0 while the others keep their name order, e.g. [AQ,
     * DEFAULT, ZQ] becomes [DEFAULT, AQ, ZQ]. The remove-then-add keeps the size fixed, and the
     * loop stops right after the move.
     */
    public static List<EnumView> enumQueues(boolean allQueues) throws IfsException {
        List<EnumView> queues = enumInstances("MessageQueues", null, false, allQueues ? null : new String[]{"ERROR", "TRASHCAN"});
        final int size = queues.size();
        for (int i = 0; i < size; i++) {
            final EnumView enumView = queues.get(i);
            if ("DEFAULT".equals(enumView.id)) {
                queues.add(0, queues.remove(i));
                break;
            }
        }
        return queues;
    }

    public static List<EnumView> enumInstances(String groupName, String instanceType, boolean enumInstType, String[] skipInst) throws IfsException {
        final ConfigInstance connConfig = new ConfigInstance();
        connConfig.setNonExistent();
        // The group name, parsed into its enumeration value, is always a condition; the instance
        // type is one only when a type is given.
        connConfig.groupName.setValue(ConfigInstanceGroupEnumeration.Enum.parseString(groupName));
        if (instanceType != null) {
            connConfig.instanceType.setValue(instanceType);
        }
        // Everything is excluded first and then only the needed columns are included, so parameter
        // data is not fetched. The instance type is fetched only when it is filtered on or listed.
        connConfig.excludeQueryResults();
        connConfig.instanceName.include();
        if (instanceType != null || enumInstType) {
            connConfig.instanceType.include();
        }
        connConfig.groupName.include();
        connConfig.parameters.exclude();

        final FndQueryRecord query = new FndQueryRecord(connConfig);
        query.setOrderBy(new FndSortField[]{connConfig.instanceName});
        final FndConnectHandler handler = FndConnectHandlerFactory.getHandler();
        final ConfigInstanceArray configs = handler.queryConfigInstance(query);

        final List<EnumView> enumArray = new ArrayList<>();
        for (int i = 0; i < configs.size(); i++) {
            final ConfigInstance config = configs.get(i);
            // When types matter, rows with no instance type are dropped before either branch runs.
            if ((instanceType != null || enumInstType) && config.instanceType.isNull()) {
                continue;
            }

            final String instName = config.instanceName.getTrimmedValue();
            final String instType = config.instanceType.getTrimmedValue();
            // instance names are filtered by the skip list, instance types are listed once each
            if ((!enumInstType && !skipInstance(instName, skipInst)) || (enumInstType && !exists(enumArray, instType))) {
                final EnumView enumView = new EnumView();
                enumView.id = enumInstType ? instType : instName;
                enumView.description = enumView.id;
                enumArray.add(enumView);
            }
        }
        return enumArray;
    }

    /**
     * Linear scan for an entry whose id equals the given type; a null type is never reported as
     * present.
     */
    private static boolean exists(List<EnumView> enumList, String connector) {
        if (connector == null) {
            return false;
        }
        for (EnumView con : enumList) {
            if (connector.equals(con.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null skip list skips nothing; matching is exact and case-sensitive.
     */
    private static boolean skipInstance(String name, String[] skipInst) {
        if (skipInst == null) {
            return false;
        }
        for (String skip : skipInst) {
            if (skip.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
