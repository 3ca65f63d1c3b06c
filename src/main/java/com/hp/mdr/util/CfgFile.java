/*
 * Parses an INI-style text file line by line into a two-level map from section name to key to
 * value, then offers lookup, environment substitution and a debug dump over that map. init clears
 * the map, re-seeds the default section and passes each line to _parseRawLine, which cuts a
 * trailing comment, skips comment and blank lines, opens a section on a bracketed header, or
 * stores a key=value pair. _curSection carries the current section from one line to the next, so
 * item lines attach to the most recently opened section. Section names and keys are upper-cased
 * and trimmed, while values keep their case.
 */
package com.hp.mdr.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 配置文件一般就2级、section和key，组织成树形结构<br>
 * 最外层的TreeMap以section名称为key，支持利用section名称来检索<br>
 * 内层的TreeMap以配置项key为索引<br>
 * #开头的行为注释；行内空白之后的##直到行结束都不起效果<br>
 */

public class CfgFile {
    //不指定section的情况下默认放到这个section下
    public static final String _DftSection = "_DUMMY_";

    private String _cfgFnm = "";
    /**
     * Only a header with a new name moves this; a duplicate header leaves it unchanged, so items
     * that follow are merged into the preceding section.
     */
    private String _curSection = _DftSection;

    //外层key为section名字，外层value为内层TreeMap，内层key为配置项名称，内层value为配置项的值
    public TreeMap<String, TreeMap<String, String>> _cfg =
            new TreeMap<String, TreeMap<String, String>>();

    /**
     * Logs every section and item at debug level and counts the items, so it shows nothing when
     * the log level is below DBG.
     */
    public void trace() {
        RunLog.DBG0("trace CfgFile [%s] begin, %d sections", _cfgFnm, _cfg.size());
        int tot_cnt_ = 0;
        int sec_cnt_ = 0;
        int key_cnt_ = 0;
        TreeMap<String, String> sec_ = null;
        for(String sec_nm_ : _cfg.keySet()) {
            sec_ = _cfg.get(sec_nm_);
            key_cnt_ = 0;
            RunLog.DBG0(" sec_cnt_=%d, [%s], %d items", (++sec_cnt_), sec_nm_, sec_.size());
            for(String key_ : sec_.keySet()) {
                ++tot_cnt_;
                RunLog.DBG0("%4d:[%s]-->[%s]=[%s]", (++key_cnt_), sec_nm_, key_, sec_.get(key_));
            }
        }
        RunLog.DBG0("trace CfgFile [%s] end, %d items total", _cfgFnm, tot_cnt_);
    }

    /**
     * Lookup is case-sensitive and parsing stores upper-cased, trimmed names, so a lower-case
     * section or key returns null and a warning is logged.
     */
    public String getValByKeyInSection(String section, String key) {
        TreeMap<String, String> sec_ = _cfg.get(section);
        if(sec_ == null) {
            RunLog.WRN0("section [%s] not exists in [%s]", section, _cfgFnm);
            return null;
        }

        String val_ = sec_.get(key);
        if(val_ == null) {
            RunLog.WRN0("key [%s] not exists in section [%s] of [%s]", key, section, _cfgFnm);
        }

        return val_;
    }

    //所有的val都做了环境变量替换
    public boolean subValByEnv() {
        // Stays false once any substitution fails; the loop still visits the remaining values, and
        // a failed value is left raw.
        boolean rc_ = true;
        TreeMap<String, String> sec_ = null;
        for(String sec_nm_ : _cfg.keySet()) {
            sec_ = _cfg.get(sec_nm_);
            for(String key_ : sec_.keySet()) {
                String raw_val_ = sec_.get(key_);
                String sub_val_ = PubMethod.SubStrByEnv(raw_val_);
                if(sub_val_ == null) {
                    RunLog.WRN("", null, 0, "[%s]-->[%s]=[%s], sub env failed", sec_nm_, key_, raw_val_);
                    rc_ = false;
                    continue;
                }
                // Replacing the value of an existing key is not a structural change to the
                // TreeMap, so the keySet iteration can continue after put.
                if(!raw_val_.equals(sub_val_)) {
                    sec_.put(key_, sub_val_);
                }
            }
        }

        return rc_;
    }

    /**
     * Returns false on an IOException; the map then holds whatever lines were parsed before the
     * failure.
     */
    public boolean init(String cfg_fnm) {
        BufferedReader br_;
        try {
            br_ = new BufferedReader(
                    new FileReader(cfg_fnm)
            );

            RunLog.INF0("[%s] opened for parsing", cfg_fnm);
            _cfgFnm = cfg_fnm;

            //重新构建需要初始化
            _cfg.clear();
            _curSection = _DftSection;
            // Seeding _DftSection lets items placed before any header be stored, and clearing
            // first keeps a second init from merging with the previous file.
            _cfg.put(_curSection, new TreeMap<String, String>());

            String raw_line_;
            int line_cnt_ = 0;
            while( (raw_line_=br_.readLine()) != null ) {
                ++line_cnt_;
                _parseRawLine(raw_line_, line_cnt_);
            }

            br_.close();
        } catch(IOException e) {
            RunLog.ERO(null, e, 0, "read [%s] error", cfg_fnm);
            return false;
        }

        RunLog.INF0("[%s] parsed, %d sections", cfg_fnm, _cfg.size());
        return true;
    }

    private void _parseRawLine(String raw_line, int line_cnt) {
        // The match ends just past "##", so end minus 2 keeps only the text before the marker;
        // e.g. "a = 1  ## note" becomes "a = 1  ", and "  ## x" becomes blank and is skipped
        // below.
        Matcher m = _ExpTailComments.matcher(raw_line);
        if(m.find()) {
            int m_end_ = m.end();
            raw_line = raw_line.substring(0, m_end_ - 2);
        }

        // Only a '#' in the first column marks a comment; an indented "# x" falls through and is
        // reported as unrecognized unless it contains '='.
        m = _ExpComments.matcher(raw_line);
        if(m.find()) {
            return;
        }

        m = _ExpEmptyLine.matcher(raw_line);
        if(m.find()) {
            return;
        }

        m = _ExpSection.matcher(raw_line);
        if(m.find()) {
            int m_start_ = raw_line.indexOf('[');
            int m_end_ = raw_line.indexOf(']');
            //section名字统一转成大写，并去掉首尾空格
            String sec_ = raw_line.substring(m_start_ + 1, m_end_).toUpperCase().trim();
            if(_cfg.containsKey(sec_)) {
                RunLog.WRN("", null, 0, "dup section name [%s], line_cnt %d, ignore", sec_, line_cnt);
            } else {
                _cfg.put(sec_, new TreeMap<String, String>());
                _curSection = sec_;
            }
            return;
        }

        m = _ExpItem.matcher(raw_line);
        if(m.find()) {
            // Splitting at the first '=' lets values contain '='; "url = a=b" yields key "URL" and
            // value "a=b". A repeated key overwrites the earlier value.
            int m_start_ = raw_line.indexOf('=');
            //key转成大写，去掉首尾空格
            String key_ = raw_line.substring(0, m_start_).toUpperCase().trim();
            //val只去掉首尾空格，大小写原样保存
            String val_ = raw_line.substring(m_start_ + 1).trim();
            val_ = _parseValDQ(val_);

            TreeMap<String, String> sec_ = _cfg.get(_curSection);
            if(sec_ == null) {
                RunLog.WRN0("section [%s] not initialized, line_cnt %d", _curSection, line_cnt);
            } else {
                sec_.put(key_, val_);
            }
            return;
        }

        RunLog.WRN0("unrecognized, line_cnt %d, [%s] skip", line_cnt, raw_line);
    }

    /**
     * Removes one pair of surrounding double quotes only when the value is longer than two
     * characters, so "\"\"" stays as is; since trimming happened earlier, "\" x \"" keeps its
     * spaces as " x ".
     */
    private String _parseValDQ(String item_val) {
        if(item_val.length() <= 2) {
            return item_val;
        }

        if(item_val.startsWith("\"") && item_val.endsWith("\"")) {
            RunLog.DBG0("item_val [%s] is double quoted, extract it", item_val);
            return item_val.substring(1, item_val.length() - 1);
        }

        return item_val;
    }

    /**
     * Needs whitespace before "##", so a "##" that starts the line or touches text is kept; the
     * first such marker starts the comment.
     */
    private static Pattern _ExpTailComments = Pattern.compile("^.*?\\s+##");
    private static Pattern _ExpComments = Pattern.compile("^#");
    private static Pattern _ExpEmptyLine = Pattern.compile("^\\s*$");
    private static Pattern _ExpSection = Pattern.compile("^\\s*\\[.+\\]");
    /**
     * At least one character must precede '=', so a line such as "=x" is reported as unrecognized.
     */
    private static Pattern _ExpItem = Pattern.compile(".+=");
} //CfgFile
