/*
 * Defines the numeric result codes of the ad SDK, each paired with an English message constant
 * ending in _MSG, and a small value object with no setters that carries one code and message. By
 * their messages, 11x–12x codes name conditions under which no ad is given. 20x–23x cover user
 * status, id lookups, playback, timeout, frequency and pause-image outcomes. 30x cover
 * cancellation, 40x config and parse failures, 50x request failures, and 60x play-frequency and
 * video-duration rules.
 */
package com.tencent.ads.view;

/** 错误码 */
public class ErrorCode {
	/**
	 * EC100 is the only code whose message is "OK.".
	 */
	public static final int	EC100					= 100;
	public static final String	EC100_MSG				= "OK.";

	// ---------------- 无广告 ------------------ //
	public static final int	EC101					= 101;
	public static final String	EC101_MSG				= "no ad for this vid.";
	public static final int	EC102					= 102;
	public static final String	EC102_MSG				= "ad type not support mainly for TV.";

	public static final int	EC110					= 110;
	public static final String	EC110_MSG				= "os version too low.";
	public static final int	EC111					= 111;
	public static final String	EC111_MSG				= "ad service has been set to false.";
	public static final int	EC112					= 112;
	public static final String	EC112_MSG				= "net status is not wifi.";
	/** AdRequest为null或AdRequest.getVid()为null或AdRequest.getVid()为空 */
	public static final int	EC113					= 113;
	/**
	 * One code covers three cases: a null request, a null vid or an empty vid.
	 */
	public static final String	EC113_MSG				= "request is null or vid is null or vid is empty.";
	/**
	 * The messages of 115, 116 and 119 name the same cases as AdRequest's PLAY_CACHE,
	 * PLAY_CLOSE_AD and PLAY_HOT_VIDEO play modes.
	 */
	public static final int	EC115					= 115;
	public static final String	EC115_MSG				= "no ad due to cache video.";

	public static final int	EC116					= 116;
	public static final String	EC116_MSG				= "no ad due to operating closed.";
	public static final int	EC119					= 119;
	public static final String	EC119_MSG				= "no ad due to hot video.";
	public static final int	EC120					= 120;
	public static final String	EC120_MSG				= "";
	public static final int	EC121					= 121;
	public static final String	EC121_MSG				= "no ad due to mini view.";

	/** VIP用户 */
	public static final int	EC200					= 200;
	public static final String	EC200_MSG				= "User is vip.";
	/** 转换广告ID失败 */
	public static final int	EC201					= 201;
	/**
	 * 201 to 203 each name one failed step in a chain of lookups: video vid to adid, adid to oid,
	 * then oid to ad video vid.
	 */
	public static final String	EC201_MSG				= "transform adid from video vid failed.";
	/** 转换广告OID失败 */
	public static final int	EC202					= 202;
	public static final String	EC202_MSG				= "transform oid from adid failed.";
	/** 转换广告视频Vid失败 */
	public static final int	EC203					= 203;
	public static final String	EC203_MSG				= "transform ad video vid from oid failed.";
	public static final int	EC204					= 204;
	public static final String	EC204_MSG				= "player played ad failed.";
	public static final int	EC205					= 205;
	/**
	 * The "5 seconds" in the message is only example text; no timeout value is defined in this
	 * class.
	 */
	public static final String	EC205_MSG				= "ad request is timeout, e.g. 5 seconds.";
	/** 超过频次限制 */
	public static final int	EC206					= 206;
	/**
	 * 206 reports frequency control in general terms, while 601 to 603 each name one specific
	 * frequency rule.
	 */
	public static final String	EC206_MSG				= "Frequency control.";
	public static final int	EC207					= 207;
	public static final String	EC207_MSG				= "AD is closed by partner.";
	public static final int	EC208					= 208;
	public static final String	EC208_MSG				= "AD request is closed by user.";
	/** 暂停广告图片转换失败 */
	public static final int	EC220					= 220;
	public static final String	EC220_MSG				= "Convert pause ad image failed.";
	/** VIP用户,仍有广告 */
	public static final int	EC230					= 230;
	/**
	 * Unlike 200, this VIP code's message says an ad is still given.
	 */
	public static final String	EC230_MSG				= "User is vip with Ad.";

	/** 广告请求被应用取消 */
	public static final int	EC300					= 300;
	public static final String	EC300_MSG				= "ad request is canceled by app.";
	public static final int	EC301					= 301;
	public static final String	EC301_MSG				= "ad not played.";
	public static final int	EC401					= 401;
	public static final String	EC401_MSG				= "md5 does not match.";
	public static final int	EC402					= 402;
	public static final String	EC402_MSG				= "parse xml document failed.";
	/** 请求广告配置文件超时 */
	public static final int	EC403					= 403;
	public static final String	EC403_MSG				= "timeout for read config file from server.";
	/** 广告请求成功，但解析报文异常 */
	public static final int	EC502					= 502;
	/**
	 * 502 means the request got an answer that could not be parsed, whereas 504 means the request
	 * itself failed on the network.
	 */
	public static final String	EC502_MSG				= "ad request is successful, but no ad was returned due to problems such as xml parsing.";
	/** 广告请求因网络问题失败 */
	public static final int	EC504					= 504;
	public static final String	EC504_MSG				= "The ad request was unsuccessful due to network connectivity.";
	/** 内部错误 */
	public static final int	EC505					= 505;
	public static final String	EC505_MSG				= "Something happened wrong internally.";
	/** 规则：每一天中对于用户来说播放广告的次数超过了最大限制 */
	public static final int	EC601					= 601;
	public static final String	EC601_MSG				= "Maximum ad play frequency per day reached.";
	/** 规则：相同广告素材的间隔播放控制 */
	public static final int	EC602					= 602;
	public static final String	EC602_MSG				= "No proper ad due to same ad interval control.";
	/** 规则：广告播放的最小间隔控制 */
	public static final int	EC603					= 603;
	public static final String	EC603_MSG				= "Minimum ad play interval not reached.";
	/** 规则：当前视频最大播放广告数为0 */
	public static final int	EC604					= 604;
	/**
	 * 604 and 605 name the settings MaxAdAmount and MinVideoDurationForAd in their messages.
	 */
	public static final String	EC604_MSG				= "MaxAdAmount is 0.";
	/** 规则：当前视频时长小于最小播放广告时长 */
	public static final int	EC605					= 605;
	public static final String	EC605_MSG				= "The duration of current video is shorter than the MinVideoDurationForAd.";

	// 错误码
	private int				code					= 0;
	// 错误信息
	private String			msg						= "";

	/**
	 * Leaves code 0, which matches none of the constants above, and an empty msg.
	 */
	public ErrorCode() {

	}

	/**
	 * Stores the pair as given, with no check that msg belongs to code, e.g. new ErrorCode(EC504,
	 * EC504_MSG).
	 */
	public ErrorCode(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
