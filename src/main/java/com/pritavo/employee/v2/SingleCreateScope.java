/*
 * Picks the single group in which a new record may be created, throwing before anything is sent
 * when the host list is empty, has several entries, or holds an id that is not 32 lowercase hex
 * characters.
 */
package com.pritavo.employee.v2;

import java.util.List;

final class SingleCreateScope {
    static String choose(List<String> scopeIds) throws Exception {
        if (scopeIds == null || scopeIds.isEmpty()) {
            throw new Exception("主机未返回本项目可新增的小组，尚未发送。");
        }
        if (scopeIds.size() != 1) {
            throw new Exception("本项目有多个可新增的小组，须明确选择所属小组，尚未发送。");
        }
        String scopeId = scopeIds.get(0);
        if (scopeId == null || !scopeId.matches("[a-f0-9]{32}")) {
            throw new Exception("主机返回的小组标识无法核对，尚未发送。");
        }
        return scopeId;
    }
}
