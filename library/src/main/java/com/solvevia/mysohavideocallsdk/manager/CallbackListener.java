package com.solvevia.mysohavideocallsdk.manager;

/**
 * Per-action result listener. Without a session, the manager reports token_not_valid through
 * onActionFail.
 */
public interface CallbackListener {
    /**
     * Callback ra để trả về kết quả thành công một hành động nào đó
     * @param message kết quả thông báo
     */
    void onActionSuccess(String message);

    /**
     * Callback ra để trả về kết quả lỗi khi thực hiện một hành động nào đó
     * @param errorMessage Thông báo lỗi để bên ứng dụng tốt hơn
     */
    void onActionFail(String errorMessage);
}
