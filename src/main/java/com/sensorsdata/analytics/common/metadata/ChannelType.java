/*
 * Enumerates channel types, each with a display name, a platform-support code and two visibility
 * flags. A static block numbers the constants in declaration order, and fromId reads them back
 * through values(). The lowercase name used by fromString, getName and toJson all comes from
 * toString. toJson and getWholeJson assemble JSON text by hand.
 */
package com.sensorsdata.analytics.common.metadata;

import shaded.com.fasterxml.jackson.databind.JsonNode;

/**
 * 渠道归因
 */
public enum ChannelType {
    UNKNOWN_TRACK("未知渠道", 3, false, false),// 兜底类型
    WEB_NORMAL("网页通用渠道", 0, true),// 网页通用
    APP_NORMAL("APP通用渠道", 0, true),// APP通用
    MINA_NORMAL("小程序通用渠道", 0, true),// 小程序通用
    TOUTIAO_TRACK("今日头条", 3, true),
    BAIDU_TRACK("百度信息流", 3),
    IMP_TRACK("InMobi", 3, true),
    GDT("广点通", 3),
    HUICHUAN_TRACK("阿里汇川", 3, true),
    WEIBO_TRACK("微博粉丝通", 3),
    YIDIAN_TRACK("一点资讯", 3, true),
    BILIBILI_TRACK("Bilibili", 3),
    YOUDAO_TRACK("网易有道", 3),
    YOUDAO2_TRACK("网易有道", 3, false, false),
    MOBV_TRACK("Mobvista", 3, true),
    VIDO_TRACK("Vido", 1, true),
    BIHE_TRACK("壁合", 1, true),
    MOMO_TRACK("陌陌", 3, true),
    OFFS_TRACK("offerslook", 1),
    ZHIHU_TRACK("知乎", 3, true),
    IQIYI_TRACK("爱奇艺", 3, true),
    XUNFEI_TRACK("讯飞", 3, true),
    S2S_TRACK("s2s", 3),
    T360_TRACK("360广告推送", 3, true),
    NTES_MUSIC_TRACK("网易云音乐", 3),
    MIAOPAI_TRACK("波波视频", 3, true),
    KUAISHOU_TRACK("快手", 3, true),
    ADBRIGHT_TRACK("Adbright", 3, true),
    FENGYU_TRACK("凤羽", 3, true),
    QIANMAI_TRACK("钱脉", 1),
    QIANZHUANG_TRACK("钱庄", 1),
    MAILUO_TRACK("脉络", 1, true),
    BABY_TRACK("易联", 1),
    NGDT_TRACK("广点通", 3),
    ZHITOU_TRACK("智投", 1),
    QIANKE_TRACK("钱客", 1),
    BAITONG_TRACK("百通", 3, true),
    MEITU_TRACK("美图", 3, true);

    /**
     * Stays -1 only until the static block below runs, which sets it for every constant.
     */
    private int id = -1;
    private String cname;
    private int supportedNum;
    private boolean isShow;
    private boolean isShowInAllChannel;
    private static final int SUPPORT_NORMAL_TYPE = 0;
    private static final int SUPPORT_IOS_TYPE = 1;
    private static final int SUPPORT_ANDROID_TYPE = 2;
    private static final int SUPPORT_BOTH_TYPE = 3;

    static {
        // Runs after all constants are built and numbers them 0, 1, 2… in declaration order, so
        // each id equals its ordinal and fromId(getId()) returns the same constant. Inserting or
        // reordering constants shifts the id of every later one.
        int i = 0;
        for (ChannelType type : ChannelType.values()) {
            type.setId(i++);
        }
    }


    /**
     * The two-argument form leaves isShow false and isShowInAllChannel true.
     */
    private ChannelType(String cname, int supportedNum) {
        this(cname, supportedNum, false);
    }

    /**
     * Keeps isShowInAllChannel true. Only UNKNOWN_TRACK and YOUDAO2_TRACK pass false through the
     * four-argument form, so they are the two constants left out of getWholeJson.
     */
    private ChannelType(String cname, int supportedNum, boolean isShow) {
        this(cname, supportedNum, isShow, true);
    }

    private ChannelType(String cname, int supportedNum, boolean isShow, boolean isShowInAllChannel) {
        this.cname = cname;
        this.supportedNum = supportedNum;
        this.isShow = isShow;
        this.isShowInAllChannel = isShowInAllChannel;
    }

    void setId(int id) {
        this.id = id;
    }


    public int getId() {
        return id;
    }

    public String getCname() {
        return cname;
    }

    /**
     * Goes through the overridden toString, so T360_TRACK yields 360_track and WEB_NORMAL yields
     * web_normal.
     */
    public String getName() {
        return this.toString().toLowerCase();
    }

    public String getSupported() {
        // Codes 0 to 3 map to a ready-made JSON array of platform labels; for example, code 3
        // lists both iOS and Android. Any other code falls through to the unknown label.
        switch (this.supportedNum) {
            case SUPPORT_NORMAL_TYPE:
                return "[\"通用\"]";

            case SUPPORT_IOS_TYPE:
                return "[\"iOS\"]";

            case SUPPORT_ANDROID_TYPE:
                return "[\"Android\"]";

            case SUPPORT_BOTH_TYPE:
                return "[\"iOS\",\"Android\"]";
        }
        return "[\"未知\"]";
    }


    public boolean isShow() {
        return isShow;
    }

    public String toJson() {
        StringBuilder jsonStr = new StringBuilder();
        // The supported value is appended unquoted because getSupported already returns a JSON
        // array. For WEB_NORMAL, declared second, id is 1 and name is web_normal.
        jsonStr.append("{\"id\":").append(this.getId()).append(',')
                .append("\"name\":").append('"').append(this.getName()).append("\",")
                .append("\"cname\":").append('"').append(this.getCname()).append("\",")
                .append("\"supported\":").append(this.getSupported()).append(",")
                .append("\"is_show\":").append(this.isShow).append('}');

        return jsonStr.toString();
    }

    public static ChannelType fromId(int id) {
        // Relies on id matching the ordinal; an id outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return values()[id];
    }

    public static ChannelType fromString(String typeName) {
        // This check comes first because valueOf would look for a constant named 360_TRACK and
        // none exists. equalsIgnoreCase also accepts null, so it can run before the null test.
        if ("360_track".equalsIgnoreCase(typeName)) {
            return T360_TRACK;
        }
        // Null input and names with no matching constant both resolve to UNKNOWN_TRACK, so callers
        // never get null back.
        if (typeName == null) {
            return UNKNOWN_TRACK;
        } else {
            try {
                return ChannelType.valueOf(typeName.toUpperCase());
            } catch (IllegalArgumentException e) {
                return UNKNOWN_TRACK;
            }
        }

    }

    public static ChannelType fromJsonNode(JsonNode node) {
        // Null and non-text nodes, such as numbers, map to UNKNOWN_TRACK; text goes through
        // fromString.
        if (node != null && node.isTextual()) {
            return fromString(node.asText());
        } else {
            return UNKNOWN_TRACK;
        }
    }

    public static String getWholeJson(){
        StringBuilder jsonStr = new StringBuilder();

        jsonStr.append('[');
        for (ChannelType channelType : ChannelType.values()) {
            // Filters on isShowInAllChannel rather than isShow, so a channel such as BAIDU_TRACK,
            // with isShow false, still appears in the list.
            if(channelType.isShowInAllChannel){
                jsonStr.append(channelType.toJson()).append(',');
            }
        }
        // Overwrites the trailing comma with the closing bracket.
        jsonStr.setCharAt(jsonStr.length() - 1, ']');

        return jsonStr.toString();
    }

    @Override
    public String toString(){
        // Special-cased because a Java constant name cannot start with a digit; every other
        // constant returns its own name in lowercase.
        if(this == T360_TRACK){
            return "360_track";
        } else {
            return super.toString().toLowerCase();
        }
    }
}
