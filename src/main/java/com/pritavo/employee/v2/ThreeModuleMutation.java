/*
 * Tracks one write command through a state machine, so that a result with an unclear outcome must
 * be confirmed before anything else is sent. begin moves from EDITABLE or REJECTED to SENDING with
 * a new request id; acknowledged and then readback, or failure or failed, record the outcome.
 * States for which mustCheck is true are cleared by confirmedByUser or reviewedByOwner, and a 401
 * failure sets a separate sign-in flag that afterAuthenticatedEntry clears. The state and the flag
 * are changed only under the object's lock.
 */
package com.pritavo.employee.v2;

import java.util.UUID;

import org.json.JSONObject;

final class ThreeModuleMutation {
  /**
   * SENDING waits for a reply; ACKNOWLEDGED, REFRESH_FAILED and UNKNOWN need the user to check the
   * result; SESSION_EXPIRED is a rejection that also needs sign-in.
   */
  enum State { EDITABLE, SENDING, ACKNOWLEDGED, REFRESHED, REFRESH_FAILED, REJECTED,
    UNKNOWN, SESSION_EXPIRED }

  private State state = State.EDITABLE;
  private boolean needsAuthentication;
  /**
   * Empty until the first begin, then a 32-character hex UUID without dashes, renewed on each
   * begin so every attempt gets its own id.
   */
  private String requestId = "";

  synchronized boolean needsAuthentication() { return needsAuthentication; }

  synchronized State state() { return state; }

  /**
   * Only editable or clearly rejected commands may be sent; SESSION_EXPIRED must first become
   * REJECTED through afterAuthenticatedEntry.
   */
  synchronized boolean maySend() {
    return state == State.EDITABLE || state == State.REJECTED;
  }

  synchronized void begin() {
    // Throws instead of sending again while a result is in flight or not yet confirmed.
    if (!maySend()) throw new IllegalStateException("先核对上一笔结果，不得重复提交。");
    requestId = UUID.randomUUID().toString().replace("-", "");
    state = State.SENDING;
  }

  synchronized String requestId() { return requestId; }

  /**
   * Does nothing while sending; otherwise clears the sign-in flag, and if a result awaits checking
   * and either the user confirmed it or the outcome is unknown, runs release and then records the
   * user's answer. Returns whether that happened.
   */
  synchronized boolean reviewedByOwner(boolean confirmed, PendingReviewRegistry.Release release)
      throws Exception {
    if (state == State.SENDING) return false;
    afterAuthenticatedEntry();
    if (mustCheck() && (confirmed || state == State.UNKNOWN)) {
      // release runs before the state changes, so if it throws, the result keeps its checking
      // state; the condition above means confirmedByUser gets false only in UNKNOWN and so cannot
      // throw.
      release.run();
      confirmedByUser(confirmed);
      return true;
    }
    return false;
  }

  synchronized void acknowledged() {
    if (state != State.SENDING) throw new IllegalStateException("Unexpected acknowledgement");
    state = State.ACKNOWLEDGED;
  }

  /**
   * Allowed only after acknowledgement; records whether reading the server state back succeeded.
   */
  synchronized void readback(boolean success) {
    if (state != State.ACKNOWLEDGED) throw new IllegalStateException("Readback before acknowledgement");
    state = success ? State.REFRESHED : State.REFRESH_FAILED;
  }

  /**
   * The caller decides: a definite failure allows sending again, and any other failure leaves the
   * outcome unknown.
   */
  synchronized void failure(boolean definite) {
    if (state != State.SENDING) throw new IllegalStateException("Unexpected command failure");
    state = definite ? State.REJECTED : State.UNKNOWN;
  }

  synchronized void failed(Exception exception) {
    failed("", exception);
  }

  synchronized void failed(String endpoint, Exception exception) {
    if (state != State.SENDING) throw new IllegalStateException("Unexpected command failure");
    noteAuthentication(exception);
    // A recognized rejection becomes REJECTED, or SESSION_EXPIRED when the sign-in flag is set;
    // any other exception gives UNKNOWN because the write may have taken place.
    state = explicitRejection(endpoint, exception)
        ? (needsAuthentication ? State.SESSION_EXPIRED : State.REJECTED) : State.UNKNOWN;
  }

  /** A failed readback keeps the acknowledged result pending user confirmation. */
  synchronized void readbackFailed(Exception exception) {
    // The flag is noted before readback checks the state, so it is set even when readback throws
    // outside ACKNOWLEDGED.
    noteAuthentication(exception);
    readback(false);
  }

  /**
   * Only a 401 ApiFailure sets the flag; afterAuthenticatedEntry is the only method that clears
   * it.
   */
  private void noteAuthentication(Exception exception) {
    if (exception instanceof Transport.ApiFailure
        && ((Transport.ApiFailure) exception).status == 401) {
      needsAuthentication = true;
    }
  }

  synchronized boolean mustCheck() {
    return state == State.UNKNOWN || state == State.ACKNOWLEDGED
        || state == State.REFRESH_FAILED;
  }

  /**
   * An acknowledged or refresh-failed write is known to have reached the host, so only UNKNOWN may
   * be declared not executed; either allowed answer returns to EDITABLE.
   */
  synchronized void confirmedByUser(boolean completed) {
    if (!mustCheck()) throw new IllegalStateException("No unconfirmed result");
    if (!completed && state != State.UNKNOWN)
      throw new IllegalStateException("Host acknowledgement cannot be declared unexecuted");
    state = State.EDITABLE;
  }

  /** Clears the authentication flag; an expired-session rejection becomes a plain rejection. */
  synchronized void afterAuthenticatedEntry() {
    needsAuthentication = false;
    if (state == State.SESSION_EXPIRED) state = State.REJECTED;
  }

  static boolean explicitRejection(Exception exception) {
    return explicitRejection("", exception);
  }

  /**
   * A local write refusal is always a rejection. An ApiFailure counts only when its outcome is
   * known and its status and exact message appear in the lists below; anything else leaves the
   * result to be checked. Status 400 and 404 count only for the task.comment endpoint.
   */
  static boolean explicitRejection(String endpoint, Exception exception) {
    if (exception instanceof Transport.LocalWriteRefusal) return true;
    if (!(exception instanceof Transport.ApiFailure)) return false;
    Transport.ApiFailure failure = (Transport.ApiFailure) exception;
    if (failure.outcomeUnknown) return false;
    String message = failure.getMessage();
    if (message == null) return false;
    if (failure.status == 401) return oneOf(message,
        "请先登录", "登录已过期，请重新登录", "账号已停用");
    if (failure.status == 403) return oneOf(message,
        "拒绝跨站请求", "请求来源不被允许",
        "安全校验失败，请刷新后重试", "首次登录请先修改临时密码",
        "没有该项目的访问权限", "管理员默认查看不包含修改、审核、文件下载或导出，请另行配置项目权限",
        "甲方不能修改施工方原始记录", "没有此操作权限",
        "仅系统管理员可用", "须由非当前执行人的内部复核人员办理",
        "甲方账号不能办理项目财务操作",
        "只有库管或项目负责人可提交库存单据", "缺少财务复核授权",
        "接收人与复核人必须不同", "缺少财务摘要发布授权",
        "发布前须具有已确认核算结果查看授权",
        "接收人须是已启用且具有项目财务摘要查看授权的施工方成员");
    if (failure.status == 409) return message.equals("其他人已更新项目，请刷新后核对再提交，未覆盖任何数据");
    if (!"task.comment".equals(endpoint)) return false;
    if (failure.status == 400) return oneOf(message,
        "处理记录不能为空，且不得超过20000字", "已闭环事项不可修改");
    if (failure.status == 404) return message.equals("记录不存在");
    return false;
  }

  private static boolean oneOf(String value, String... allowed) {
    for (String candidate : allowed) if (candidate.equals(value)) return true;
    return false;
  }

  /**
   * Joins the parts with colons, for example p1, save, task and c9 give p1:save:task:c9.
   */
  static String logicalKey(String projectId, String operation, String kind, String clientId) {
    return projectId + ":" + operation + ":" + kind + ":" + clientId;
  }

  /** Whether the payload acknowledges a write that advanced the revision by exactly one. */
  static boolean acknowledgement(Object payload, int previousRevision) {
    if (!(payload instanceof JSONObject)) return false;
    JSONObject object = (JSONObject) payload;
    Object success = object.opt("ok");
    Object revision = object.opt("revision");
    // ok must be the Boolean true, not the text true, and revision may be any Number.
    if (!Boolean.TRUE.equals(success) || !(revision instanceof Number)) return false;
    double value = ((Number) revision).doubleValue();
    // The comparison uses doubles, so previous 7 and revision 8 or 8.0 acknowledge, while 8.5
    // fails the whole-number check.
    return value == previousRevision + 1.0 && value == Math.rint(value);
  }
}
