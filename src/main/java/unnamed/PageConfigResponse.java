/*
 * Holds a page configuration response made of five nested structures and moves them to and from
 * tagged streams. display writes the fields under tags 0 to 4, and displaySimple reads them back
 * in the same tag order, so the two methods must be kept in step when a field is added or
 * reordered. equals compares the same five fields, and readFrom and writeTo do nothing.
 */
package unnamed;

// MTT.PageConfigRsp
// 页面配置响应
// 属性：
//   header(0) - 响应头
//   account(1) - 账号信息
//   pageList(2) - 页面列表
//   extraInfo(3) - 域名响应
//   trailer(4) - 插件响应
public final class PageConfigResponse extends JceStruct {
    /**
     * All five fields start as fresh instances, so a newly built response can be written or
     * compared before anything has been read into it.
     */
    private HeaderInfo header = new HeaderInfo();
    private AccountInfo account = new AccountInfo();
    private PageList pageList = new PageList();
    private DomainResponse extraInfo = new DomainResponse();
    private PluginResponse trailer = new PluginResponse();

    public final String getClassName() {
        return "MTT.PageConfigRsp";
    }

    public final boolean equals(final Object o) {
        // Any object that is not a PageConfigResponse, null included, is unequal; otherwise the
        // fields are compared in declaration order, and the first mismatch returns false.
        if (!(o instanceof PageConfigResponse)) return false;
        final PageConfigResponse pageConfigResponse = (PageConfigResponse) o;
        final HeaderInfo header = this.header;
        final HeaderInfo other = pageConfigResponse.header;
        HeaderInfo header2 = header;
        if (header.equals(other)) {
            final AccountInfo account = this.account;
            final AccountInfo other2 = pageConfigResponse.account;
            AccountInfo account2 = account;
            if (account.equals(other2)) {
                final PageList pageList = this.pageList;
                final PageList other3 = pageConfigResponse.pageList;
                PageList pageList2 = pageList;
                if (pageList.equals(other3)) {
                    final DomainResponse extraInfo = this.extraInfo;
                    final DomainResponse other4 = pageConfigResponse.extraInfo;
                    DomainResponse extraInfo2 = extraInfo;
                    if (extraInfo.equals(other4)) {
                        final PluginResponse trailer = this.trailer;
                        final PluginResponse other5 = pageConfigResponse.trailer;
                        PluginResponse trailer2 = trailer;
                        if (trailer.equals(other5)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final void display(final JceOutputStream jceOutputStream) {
        try {
            // An exception is printed and swallowed, so a failure partway leaves the earlier tags
            // already written and the caller sees no error.
            jceOutputStream.write(this.header, 0);
            jceOutputStream.write(this.account, 1);
            jceOutputStream.write(this.pageList, 2);
            jceOutputStream.write(this.extraInfo, 3);
            jceOutputStream.write(this.trailer, 4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void displaySimple(final DataReader dataReader) {
        try {
            // Each field is replaced by a new instance, which is passed to read with its tag and
            // true; the returned object, cast to the field's type, becomes the field. If a read
            // throws, that field stays as the blank instance, and later fields keep their previous
            // values.
            this.header = new HeaderInfo();
            this.header = (HeaderInfo) dataReader.read(this.header, 0, true);
            this.account = new AccountInfo();
            this.account = (AccountInfo) dataReader.read(this.account, 1, true);
            this.pageList = new PageList();
            this.pageList = (PageList) dataReader.read(this.pageList, 2, true);
            this.extraInfo = new DomainResponse();
            this.extraInfo = (DomainResponse) dataReader.read(this.extraInfo, 3, true);
            this.trailer = new PluginResponse();
            this.trailer = (PluginResponse) dataReader.read(this.trailer, 4, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void readFrom(final Deserializer deserializer) {
    }

    public final void writeTo(final Deserializer deserializer) {
    }
}
