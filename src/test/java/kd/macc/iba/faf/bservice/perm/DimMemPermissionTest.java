package kd.macc.iba.faf.bservice.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.perm.service.RptDimMemPermissionServiceImpl;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermRptParam;
import kd.macc.iba.faf.bservice.perm.service.dto.DimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.SchemaDimMemPermission;
import kd.macc.iba.faf.bservice.perm.service.dto.UserDimMemPermission;
import kd.macc.iba.faf.fas.FasTestData;

/**
 * Job 12.1 on the permission schemas of system 10 (fasdata): 601 and 602 name user 2, 603 the group
 * 501 of user 3, 604 the role R1 of users 3 and 4; 605 names user 2 but is disabled.
 */
class DimMemPermissionTest {

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void userSchemasComeBeforeGroupsAndRolesAndMerge() {
        FasTestData.load(false);
        // user 2: org IN {100} with NOT IN {100, 101} leaves NOT IN {101}; NOT IN {P2, P3} and {P3} keep {P3};
        // ALL periods wins over IN {2401}; the disabled schema's ALL orgs is not taken
        UserDimMemPermission user2 = DimMemPermissionServiceHelper.queryAllDimPerm(2L, 10L);
        assertFalse(user2.getUndefine());
        assertFalse(user2.find("org").getAll());
        assertNull(user2.find("org").getIn());
        assertEquals(set(101L), user2.find("org").getNotIn());
        assertEquals(set("P3"), user2.find("product").getNotIn());
        assertTrue(user2.find("period").getAll());
        assertTrue(UserDimMemPermission.validatePermission(user2.find("org"), 100L));
        assertFalse(UserDimMemPermission.validatePermission(user2.find("org"), 101L));
        // user 3: the group's schema, not the role's (which gives all orgs)
        UserDimMemPermission user3 = DimMemPermissionServiceHelper.queryAllDimPerm(3L, 10L);
        assertEquals(set(101L), user3.find("org").getIn());
        assertTrue(user3.find("product").getNotDiff());
        // user 4: the role's schema; user 5: none at all
        assertTrue(DimMemPermissionServiceHelper.queryAllDimPerm(4L, 10L).find("org").getAll());
        assertTrue(DimMemPermissionServiceHelper.queryAllDimPerm(5L, 10L).getUndefine());
        // asked for the org dimension only
        UserDimMemPermission orgOnly = DimMemPermissionServiceHelper.queryDimPerm(2L, 10L, set(11L));
        assertEquals(Collections.singleton("org"), orgOnly.getPermissions().keySet());
    }

    @Test
    void reportListsEachMemberOfEachSchemaOfTheChosenUsers() {
        FasTestData.load(false);
        DimMemPermRptParam param = new DimMemPermRptParam();
        param.setSysPk(10L);
        param.setPermobjecttype(PermObjectTypeEnum.BOS_USER.getCode());
        param.setPermobjectidCollection(QueryServiceHelper.query("bos_user", "id,number,name",
                new QFilter("id", "in", Arrays.asList(2L, 3L)).toArray()));
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = new RptDimMemPermissionServiceImpl(param).queryDataSet()) {
            for (Row row : dataSet) {
                rows.add(row.getString("schemaname") + "|" + row.getString("username") + "|" + row.getString("usgrpname")
                        + "|" + row.getString("dimension") + "|" + row.getString("datascopev"));
            }
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList(
                "华南组的方案|李四|华南组|产品|null",
                "华南组的方案|李四|华南组|组织|华南公司",
                "张三的方案一|张三||产品|平板",
                "张三的方案一|张三||产品|耳机",
                "张三的方案一|张三||期间|null",
                "张三的方案一|张三||组织|华东公司",
                "张三的方案二|张三||产品|耳机",
                "张三的方案二|张三||期间|2024年1月",
                "张三的方案二|张三||组织|华东公司",
                "张三的方案二|张三||组织|华南公司"), rows);
        // no dimension chosen in the report's list: every dimension's rows, as without the list
        param.setDimensions(new HashSet<>());
        try (DataSet dataSet = new RptDimMemPermissionServiceImpl(param).queryDataSet()) {
            int count = 0;
            for (Row row : dataSet) {
                count++;
            }
            assertEquals(rows.size(), count);
        }
    }

    private static DimMemPermission perm(boolean all, boolean notDiff, Set<Object> in, Set<Object> notIn) {
        DimMemPermission permission = new DimMemPermission();
        permission.setAll(all);
        permission.setNotDiff(notDiff);
        permission.setIn(in);
        permission.setNotIn(notIn);
        return permission;
    }

    private static DimMemPermission merged(DimMemPermission... schemas) {
        UserDimMemPermission user = UserDimMemPermission.create(1L);
        for (DimMemPermission schema : schemas) {
            SchemaDimMemPermission schemaPermission = new SchemaDimMemPermission();
            Map<String, DimMemPermission> permissions = new HashMap<>();
            permissions.put("org", schema);
            schemaPermission.setPermissions(permissions);
            user.merge(schemaPermission);
        }
        return user.find("org");
    }

    @Test
    void mergeRules() {
        // all members in one schema wins, whichever comes first
        assertTrue(merged(perm(false, false, set(1L), null), perm(true, false, null, null)).getAll());
        assertTrue(merged(perm(true, false, null, null), perm(false, false, null, set(1L))).getAll());
        // members seen are united, members left out intersected
        assertEquals(set(1L, 2L), merged(perm(false, false, set(1L), null), perm(false, false, set(2L), null)).getIn());
        assertEquals(set(2L), merged(perm(false, false, null, set(1L, 2L)), perm(false, false, null, set(2L, 3L))).getNotIn());
        // hiding differences in one schema hides them for the user
        assertTrue(merged(perm(false, false, set(1L), null), perm(false, true, set(2L), null)).getNotDiff());
        // members seen leave the left-out ones; none left out with hidden differences is all members
        DimMemPermission both = merged(perm(false, false, set(1L), null), perm(false, false, null, set(1L, 2L)));
        assertNull(both.getIn());
        assertEquals(set(2L), both.getNotIn());
        assertTrue(merged(perm(false, true, set(1L), null), perm(false, false, null, set(1L))).getAll());
        assertFalse(merged(perm(false, false, set(1L), null), perm(false, false, null, set(1L))).getAll());
    }
}
