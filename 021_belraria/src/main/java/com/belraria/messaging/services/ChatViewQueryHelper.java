/*
 * Supplies the SQL statements that count and page through the messages of one chat thread. Each
 * statement is built once in setupStatements and then reused. Every getter writes the stored chat
 * id into parameter slot 0 and, for keyed getters, the key into slot 1, then returns the shared
 * statement object. The JSONObject argument is never read. setChatId only changes which id the
 * next getter call writes and rebuilds nothing.
 */
package com.belraria.messaging.services;

import com.belraria.messaging.data.RichMessage;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.oasis.activerecord.SqlFindString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class ChatViewQueryHelper implements SqlFindQueryHelper {
    /**
     * Chat thread id written into slot 0 of every statement; it binds to has_id in the message
     * queries and to id in the count query.
     */
    String idString;
    SqlFindBase countStatement;
    SqlFindBase simpleStatement;
    SqlFindBase scrollUpStatement;
    SqlFindBase scrollDownStatement;
    SqlFindBase sameTopStatement;
    SqlFindBase sameEndStatement;
    /**
     * Filled with RichMessage.class in setupStatements and not read anywhere in this class.
     */
    List<Class<? extends ActiveRecordBase>> classesToObserve;

    /**
     * Every field is nulled, then the id is stored and all statements are built, so the getters
     * can be used straight after construction.
     */
    public ChatViewQueryHelper(String chatIdString) {
        idString = null;
        countStatement = null;
        simpleStatement = null;
        scrollUpStatement = null;
        scrollDownStatement = null;
        sameTopStatement = null;
        sameEndStatement = null;
        classesToObserve = null;
        idString = chatIdString;
        setupStatements();
    }

    public void setChatId(String chatIdString) {
        idString = chatIdString;
    }

    public SqlFindBase getCountStatement(JSONObject params) {
        // The count statement has one slot, the thread id, and reads the stored totalCount of that
        // thread instead of counting link rows.
        Object[] queryParams = countStatement.getParams();
        queryParams[0] = idString;
        return countStatement;
    }

    public SqlFindBase getKeyedScrollDownFindStatement(JSONObject params, Object key) {
        // Slot 1 binds "belongs_id > key", giving the messages after the key in ascending id
        // order. Slots 2 and 3, LIMIT and OFFSET, are not written here.
        Object[] queryParams = scrollDownStatement.getParams();
        queryParams[0] = idString;
        queryParams[1] = key;
        return scrollDownStatement;
    }

    public SqlFindBase getKeyedScrollUpFindStatement(JSONObject params, Object key) {
        // "belongs_id < key" with DESC order returns the nearest earlier messages first; for
        // example, key 50 yields 49, 48 and so on.
        Object[] queryParams = scrollUpStatement.getParams();
        queryParams[0] = idString;
        queryParams[1] = key;
        return scrollUpStatement;
    }

    /**
     * The simple statement has no key, so after the id its slots 1 and 2 are LIMIT and OFFSET, and
     * neither is written here.
     */
    public SqlFindBase getSimpleFindStatement(JSONObject params) {
        Object[] queryParams = simpleStatement.getParams();
        queryParams[0] = idString;
        return simpleStatement;
    }

    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key) {
        // ">=" keeps the row whose id equals the key, so that message starts the page in ascending
        // order.
        Object[] queryParams = sameTopStatement.getParams();
        queryParams[0] = idString;
        queryParams[1] = key;
        return sameTopStatement;
    }

    public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key) {
        // "<=" with DESC order keeps the keyed message and walks back from it.
        Object[] queryParams = sameEndStatement.getParams();
        queryParams[0] = idString;
        queryParams[1] = key;
        return sameEndStatement;
    }

    /**
     * The inner select takes the thread's message ids from the link table, orders and pages them,
     * then joins back to the FolderEntry rows. Each find query exposes _main.id as both messageId
     * and sortKey, so a key taken from sortKey compares directly against belongs_id.
     */
    private void setupStatements() {
        classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
        classesToObserve.add(RichMessage.class);
        countStatement = new SqlFindString();
        countStatement.setCountStatement("SELECT totalCount from com_belraria_messaging_data_ContactChatThread where id = ?");
        // Each array size matches the statement's "?" count: 1 here, 3 for the simple query and 4
        // for each keyed query. The getters write into these arrays, so each returned statement
        // reflects only the most recent call.
        countStatement.setParams(new Object[1]);
        simpleStatement = new SqlFindString();
        simpleStatement.setFindStatement("SELECT _main.id as messageId, _main.id as sortKey, _main.deviceTimeStamp, _main.status, _main.statusErrorCode, _main.timeStamp, _main.flags, _main.summary, _main.messageText, _main.messageType, _main.messageServiceName, _main.priority, _main.callbackNumber, _main.fromAddress FROM (Select belongs_id from com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages where has_id = ? order by belongs_id limit ? offset ?) AS _join inner join com_belraria_pim_FolderEntry AS _main ON _main.id = _join.belongs_id");
        simpleStatement.setParams(new Object[3]);
        scrollDownStatement = new SqlFindString();
        scrollDownStatement.setFindStatement("SELECT _main.id as messageId, _main.id as sortKey, _main.deviceTimeStamp, _main.status, _main.statusErrorCode, _main.timeStamp, _main.flags, _main.summary, _main.messageText, _main.messageType, _main.messageServiceName, _main.priority, _main.callbackNumber, _main.fromAddress FROM (Select belongs_id from com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages where has_id = ? AND belongs_id > ? order by belongs_id limit ? offset ?) AS _join inner join com_belraria_pim_FolderEntry AS _main ON _main.id = _join.belongs_id");
        scrollDownStatement.setParams(new Object[4]);
        scrollUpStatement = new SqlFindString();
        scrollUpStatement.setFindStatement("SELECT _main.id as messageId, _main.id as sortKey, _main.deviceTimeStamp, _main.status, _main.statusErrorCode, _main.timeStamp, _main.flags, _main.summary, _main.messageText, _main.messageType, _main.messageServiceName, _main.priority, _main.callbackNumber, _main.fromAddress FROM (Select belongs_id from com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages where has_id = ? AND belongs_id < ? order by belongs_id DESC limit ? offset ?) AS _join inner join com_belraria_pim_FolderEntry AS _main ON _main.id = _join.belongs_id");
        scrollUpStatement.setParams(new Object[4]);
        sameTopStatement = new SqlFindString();
        sameTopStatement.setFindStatement("SELECT _main.id as messageId, _main.id as sortKey, _main.deviceTimeStamp, _main.status, _main.statusErrorCode, _main.timeStamp, _main.flags, _main.summary, _main.messageText, _main.messageType, _main.messageServiceName, _main.priority, _main.callbackNumber, _main.fromAddress FROM (Select belongs_id from com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages where has_id = ? AND belongs_id >= ? order by belongs_id limit ? offset ?) AS _join inner join com_belraria_pim_FolderEntry AS _main ON _main.id = _join.belongs_id");
        sameTopStatement.setParams(new Object[4]);
        sameEndStatement = new SqlFindString();
        sameEndStatement.setFindStatement("SELECT _main.id as messageId, _main.id as sortKey, _main.deviceTimeStamp, _main.status, _main.statusErrorCode, _main.timeStamp, _main.flags, _main.summary, _main.messageText, _main.messageType, _main.messageServiceName, _main.priority, _main.callbackNumber, _main.fromAddress FROM (Select belongs_id from com_belraria_messaging_data_ChatThread_com_belraria_pim_FolderEntry_Chat_Messages where has_id = ? AND belongs_id <= ? order by belongs_id DESC limit ? offset ?) AS _join inner join com_belraria_pim_FolderEntry AS _main ON _main.id = _join.belongs_id");
        sameEndStatement.setParams(new Object[4]);
    }
}
