package com.ixnezo.clib;

/**
 * <b>设备最新版本信息</b>
 */
public class DevStateInfo {

    /**
     * A non-null instance in DevUpgradeInfo.readyUpgradeDev marks an upgrade as available.
     */
    public String soft_version; //软件版本信息
	public String upgrade_version; //当前用户要升级到的软件版本信息
	public String new_version; //云端服务器上软件最新版本信息
	public String release_date; //发布日期
	public String release_desc; //发布描述
	public String release_url;
	public boolean can_auto_update; //是否可以自动更新
	public boolean can_update; //是否可以更新
}
