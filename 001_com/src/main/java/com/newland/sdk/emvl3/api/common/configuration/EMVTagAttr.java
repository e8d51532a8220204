/*
 * Describes one EMV tag: its tag number, the first- and second-level templates that enclose it,
 * its source, its format code and its length bounds. toByteArray packs the seven ints through
 * StructUtils in the order of the list. The nested Template, Source and Format classes give the
 * constant values these fields take.
 */
package com.newland.sdk.emvl3.api.common.configuration;

import com.newland.sdk.emvl3.api.common.util.StructUtils;

import java.util.ArrayList;

public class EMVTagAttr {
    /**
     * Held as an int so that two-byte tags such as 0xBF0C fit as well as one-byte tags.
     */
    private int tag; ///< tag
    private int template1; ///< 模版1，该tag所属的第一级模版，见EMVTagAttr Template定义
    private int template2; ///< 模版2，该tag所属的第二级模版，见EMVTagAttr Template定义
    /**
     * The Source values are single bits (0x01, 0x02, 0x04, 0x08, 0x80), so they can be OR-ed
     * together. For example, terminal | issuer = 0x0005.
     */
    private int source; ///< tag来源，见EMVTagAttr Source定义
    private int format; ///< tag格式，见EMVTagAttr Format定义
    /**
     * minLen and maxLen bound the tag's value length and are packed right after format.
     */
    private int minLen; ///< 长度最小值
    private int maxLen; ///< 长度最大值

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTemplate1() {
        return template1;
    }

    public void setTemplate1(int template1) {
        this.template1 = template1;
    }

    public int getTemplate2() {
        return template2;
    }

    public void setTemplate2(int template2) {
        this.template2 = template2;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getMinLen() {
        return minLen;
    }

    public void setMinLen(int minLen) {
        this.minLen = minLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    /**
     * The seven Limit entries follow the field declaration order. Any field added here must also
     * be given its place in this list.
     */
    public byte[] toByteArray() {
        ArrayList<StructUtils.Limit> limits = new ArrayList<StructUtils.Limit>();
        limits.add(new StructUtils.Limit("tag"));
        limits.add(new StructUtils.Limit("template1"));
        limits.add(new StructUtils.Limit("template2"));
        limits.add(new StructUtils.Limit("source"));
        limits.add(new StructUtils.Limit("format"));
        limits.add(new StructUtils.Limit("minLen"));
        limits.add(new StructUtils.Limit("maxLen"));
        return StructUtils.toByteArray(EMVTagAttr.class, this, limits, true);
    }


    /**
     * Template, Source and Format are inner classes that are not static. Their constants are
     * compile-time static finals, though, so they are read as EMVTagAttr.Template.TEMPLATE_70
     * without needing an instance.
     */
    public class Template {
        public static final int TEMPLATE_NULL = 0x0000;
        /**
         * TEMPLATE_NULL (0) and TEMPLATE_IGNORE (0xFFFF) are not among the template tag values
         * listed below, which keeps them apart from real templates.
         */
        public static final int TEMPLATE_IGNORE = 0xFFFF;
        public static final int TEMPLATE_61 = 0x61;
        public static final int TEMPLATE_6F = 0x6F;
        public static final int TEMPLATE_70 = 0x70;
        public static final int TEMPLATE_71 = 0x71;
        public static final int TEMPLATE_72 = 0x72;
        public static final int TEMPLATE_73 = 0x73;
        public static final int TEMPLATE_77 = 0x77;
        public static final int TEMPLATE_80 = 0x80;
        public static final int TEMPLATE_A5 = 0xA5;
        public static final int TEMPLATE_BF0C = 0xBF0C;
    }

    public class Source {
        /**
         * tag来源：终端
         */
        public static final int EMVL2_TAG_TERMINAL = 0x0001;
        /**
         * tag来源：卡片
         */
        public static final int EMVL2_TAG_ICC = 0x0002;
        /**
         * tag来源：发卡行
         */
        public static final int EMVL2_TAG_ISSUER = 0x0004;
        /**
         * tag来源：PBOC
         */
        public static final int EMVL2_TAG_PBOC = 0x0008;
        /**
         * tag来源：自定义
         */
        public static final int EMVL2_TAG_CUSTOM = 0x0080;

    }

    /**
     * Format codes run from 0 to 6 in sequence and are not bit flags, so a tag takes exactly one
     * of them.
     */
    public class Format {
        public static final int FORMAT_A = 0x00;
        public static final int FORMAT_AN = 0x01;
        public static final int FORMAT_ANS = 0x02;
        public static final int FORMAT_B = 0x03;
        public static final int FORMAT_CN = 0x04;
        public static final int FORMAT_N = 0x05;
        public static final int FORMAT_VAR = 0x06;
    }

}
