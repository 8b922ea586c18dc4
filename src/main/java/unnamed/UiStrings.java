package unnamed;

public final class UiStrings
{
	/**
	 * Position is the lookup id, so inserting or reordering an entry shifts every later id.
	 */
	private static final String[] strings = {
			"确定", "返回", "取消", "菜单", "同意", "选择", "退出", "清除", "保存", "啊", "调整时间",
			"调整令牌时间", "密保令牌(Java) Beta1 Build020 \n\n本“软件”是由示例公司开发，非经示例或示例授权开发并正式发布的其它任何由本“软件”衍生的软件均属非法，下载、安装、使用此类软件，将可能导致不可预知的风险，由此产生的一切法律责任与纠纷一概与示例无关。\n\n示例公司 版权所有\nCopyright(C) 1998-2010 EXAMPLE Inc. All rights reserved.\n客服热线：\n000-00000000", "绑定帐号", "提示:请在电脑上登录http://aq.token.example/lp完成步骤1操作。", "1. 在网页上输入初始码:", "2. 在下方输入网页返回的4位校验码:", "主菜单",
			"使用说明", "查看序列号", "关于令牌", "关于", "1.绑定手机令牌后，请在电脑登录http://aq.token.example/fw设置QQ帐号保护。\n\n2.手机令牌使用时（显示动态密码）不会产生流量。\n\n3.手机端绑定/解绑QQ会产生流量，费用由运营商收取。\n\n4.一个手机令牌最多同时支持绑定3个QQ帐号。", "此令牌的序列号为:\n", "重新绑定帐号",
			"只有动态密码始终无法校验成功的情况下，您才需要进行重新绑定！\n\n重新绑定前您需要登录:\nhttp://aq.token.example/lp选择“重新绑定”。\n\n您确定要重新绑定么?", "确认退出", "您是否确定退出?", "您输入的校验码有误，请仔细检查网页中输入的初始码是否正确!",
			"密码30秒更新一次", "密码1分钟更新一次", "设置密码周期", "　　修改设置之后，您需要在电脑上登录:\nhttp://lingpai.token.example\n　　修改令牌属性，确保手机与网页上的设置相同。", "输入验证码", "确认时间", "当前令牌时间：", "调整令牌时间为：", "请确认令牌时间与电脑上显示的服务器时间误差不超过2分钟，否则会造成绑定或验证失败。", "您可以通过按键调整令牌时间",
			"动态密码", "动态密码将于", "秒后更新", "令牌时间", "你输入的时间信息格式有误，请重新输入！", "重新初始化", "重新初始化令牌", "重新初始化后令牌不能用于验证身份，需要重新与您的QQ账号进行绑定后再使用。\n\n操作前您需要在电脑上先登录http://aq.token.example/lp点击“重新初始化”按钮。\n\n确认初始化请再下方输入4位数字", "你输入的重新初始化数字有误，请重新输入！",
			"输入错误", "请输入年", "请输入月", "请输入天", "请输入小时", "请输入分钟"

	};

	/**
	 * The id is used directly as an array index; negative or too-large values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getString(short id)
	{
		return strings[id];
	}

	/**
	 * Label table of the version whose screens pass int ids (the add-friend handler VerifyScreen),
	 * read once from /ui_strings.tsv in the format of {@link Strings}; an id without an entry gives
	 * the empty string.
	 */
	private static String[] table;

	public static synchronized String getString(int id)
	{
		if (table == null) {
			table = Strings.load("/ui_strings.tsv");
		}
		return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
	}

	/**
	 * The label with its {0}, {1}, ... placeholders filled from args.
	 */
	public static String getFormattedString(int id, String[] args)
	{
		return Strings.fill(getString(id), args);
	}
}
