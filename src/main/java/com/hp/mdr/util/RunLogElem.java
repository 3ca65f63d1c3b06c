/*
 * Holds the fields of one log record and renders them as a single pipe-delimited line ending in
 * the platform line separator.
 */
package com.hp.mdr.util;

public class RunLogElem {
    public int _almCode = 0;
    public String _ts = null;
    public String _jvmPid = null;
    public String _threadNm = null;
    public String _module = null;
    public String _method = null;
    public String _param = null;
    public String _level = null;
    public String _sourceFileNm = null;
    public int _sourceLineNum = 0;
    public String _content = null;
    public Throwable _ex = null;

    /**
     * Falls back to "\n" when the line.separator property is unset.
     */
    private static final String _LineFeed =
            System.getProperty("line.separator") == null ? "\n" :
            System.getProperty("line.separator");

    /**
     * Produces "ts|pid,thread|module,method|almCode|param|level|file,line|content" followed by the
     * line feed; _ex is not included in the text.
     */
    @Override
    public String toString() {
        StringBuilder sb_ = new StringBuilder();
        sb_.append(_ts);                      sb_.append('|');
        sb_.append(_jvmPid);                  sb_.append(',');
        sb_.append(_threadNm);                sb_.append('|');
        sb_.append(_module);                  sb_.append(',');
        sb_.append(_method);                  sb_.append('|');
        // Printed as a signed decimal, so codes above 0x7fffffff such as the StopLogging code
        // appear negative.
        sb_.append(_almCode);                 sb_.append('|');
        //param中的'|'替换为'_'，避免与字段分隔符冲突
        if(_param == null) {
            sb_.append("");
        } else {
            // A '|' inside the param is turned into '_' so the field count of the line stays
            // fixed.
            if(_param.contains("|")) {
                sb_.append(_param.replace('|', '_'));
            } else {
                sb_.append(_param);
            }
        }
        sb_.append('|');                      sb_.append(_level);
        sb_.append('|');                      sb_.append(_sourceFileNm);
        sb_.append(',');                      sb_.append(_sourceLineNum);
        sb_.append('|');                      sb_.append(_content);
        sb_.append(_LineFeed);
        return sb_.substring(0);
    }
}
