package app.consent;

/**
 * Receives the result of the consent notice evaluation.
 */
public interface NoticeListener {

    /**
     * @param showNotice true when the notice is to be shown
     * @param second     the second result flag; WebBridge always passes false
     */
    void onNoticeResult(boolean showNotice, boolean second);
}
