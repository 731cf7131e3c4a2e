/*
 * Backs a list of article comments held as AVObjects in a list the adapter owns, filled through
 * replaceComments, appendComments and addComment. getView binds each row from content, username,
 * createTime, praiseNum, avatar_url and an optional replyComment, and wires a like tap and a long
 * press. The long press opens a CommentPopupWindow whose choice returns through onPopupItemClick.
 * Reply posts a ReplyEvent on EventBus, while delete removes the comment on the server and then
 * posts a NamedFlag. Likes are remembered per comment objectId in FlagStore, so a comment is
 * counted once per stored flag.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.DeleteCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.a.ReplyEvent;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.FlagStore;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.AvatarTransform;
import com.selvonor.handprogramlession.view.CommentPopupWindow;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter implements CommentPopupWindow.OnPopupActionListener {

    private ArrayList<AVObject> comments;
    private Context context;
    // 时间格式化
    private SimpleDateFormat dateFormat;
    private AvatarTransform avatarTransform;
    // 弹出菜单
    private CommentPopupWindow popupMenu;
    // 当前登录用户信息
    private UserBean currentUser;
    /**
     * Set through setArticleData. When it is null, a deletion posts a plain NamedFlag and no
     * comment count is changed.
     */
    private AVObject articleData;
    public CommentAdapter(Context context) {
        comments = new ArrayList<>();
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        avatarTransform = new AvatarTransform(this.context);
        popupMenu = new CommentPopupWindow(this.context);
        // Read once here, so the owner check for deleting reflects the login at the time this
        // adapter was built.
        currentUser = AppPrefs.getInstance(context).getUserInfo();

    }

    @Override
    public int getCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions give null instead of throwing.
        if (i < 0 || i >= comments.size())
            return null;
        else
            return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when comments are added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A fresh row is inflated once and its looked-up views are cached in the tag. Recycled
        // rows reuse them.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.activity_comment_list_item, null);
            holder = new ViewHolder();
            holder.container = view.findViewById(R.id.comment_item_content_view);
            holder.avatar = (ImageView) view.findViewById(R.id.rticle_comment_List_item_image);
            holder.usernameText = (TextView) view.findViewById(R.id.rticle_comment_List_item_username);
            holder.contentText = (TextView) view.findViewById(R.id.rticle_comment_List_item_comment);
            holder.replyText = (TextView) view.findViewById(R.id.rticle_comment_List_item_reply_comment);
            holder.timeText = (TextView) view.findViewById(R.id.rticle_comment_List_item_time);
            holder.likeView = view.findViewById(R.id.comment_item_like_view);
            holder.likeIcon = (ImageView) view.findViewById(R.id.comment_item_like_icon);
            holder.likeCountText = (TextView) view.findViewById(R.id.comment_item_like_num);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // An out-of-range position returns the row without binding it.
        if(i<0||i>=comments.size()){
            return view;
        }
        final AVObject comment = comments.get(i);
        Date date = comment.getDate("createTime");
        if (date != null) {
            holder.timeText.setText(dateFormat.format(date));
        } else {
            holder.timeText.setText("");
        }
        holder.contentText.setText(comment.getString("content"));
        AVObject replyComment = comment.getAVObject("replyComment");
        // Both branches set visibility because rows are recycled. Without the GONE, a previous
        // comment's reply line would linger. The time text is cleared for the same reason.
        if(replyComment != null){
            holder.replyText.setVisibility(View.VISIBLE);
            holder.replyText.setText("[回复]"+replyComment.getString("username")+": "+replyComment.getString("content"));
        }else {
            holder.replyText.setVisibility(View.GONE);
        }
        holder.usernameText.setText(comment.getString("username"));
        holder.likeCountText.setText("" + comment.getInt("praiseNum"));
        if(FlagStore.getInstance().isFlagSet(comment.getObjectId())){
            holder.likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_comment_like));
        }else {
            holder.likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_comment_like_normal));
        }
        holder.likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an unliked comment reacts. The count is bumped locally (4 becomes 5), shown
                // at once and saved in the background. The flag is set right away, so later taps
                // are ignored whatever the save outcome.
                if(!FlagStore.getInstance().isFlagSet(comment.getObjectId())){
                    int count = comment.getInt("praiseNum");
                    comment.put("praiseNum",count+1);
                    holder.likeCountText.setText(""+(count+1));
                    holder.likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_comment_like));
                    comment.saveInBackground();
                    FlagStore.getInstance().setFlag(comment.getObjectId(),true);
                }
            }
        });

        String defaultAvatarUrl = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1490184046924&di=a095c1b280e678adf5b2d15202192bfc&imgtype=0&src=http%3A%2F%2Fwww.qqzhi.com%2Fuploadpic%2F2015-01-12%2F053136460.jpg";
        String url = comment.getString("avatar_url");
        // Comments without an avatar_url fall back to the fixed default image.
        if(TextUtils.isEmpty(url)){
            url = defaultAvatarUrl;
        }

         Glide.with(context)
        .load(url)
        .transform(new BitmapTransformation[]{avatarTransform})
        .into(holder.avatar);

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //判断当前登录用户是否是评论拥有者
                AVObject commentUserInfo = comment.getAVObject("userInfo");
                // Reply is always first. Delete is added second only when the logged-in user's
                // objectId equals the comment's userInfo objectId, which is the order
                // onPopupItemClick treats as types 0 and 1.
                ArrayList<String> data = new ArrayList<>();
                data.add("回复评论");

                if (currentUser != null&&commentUserInfo!=null) {
                    if (currentUser.getObjectId().equals(commentUserInfo.getObjectId())) {
                        data.add("删除评论");
                    }
                }

                popupMenu.setData(comment, data);
                popupMenu.setOnPopupActionListener(CommentAdapter.this);
                // Anchors the menu half the row's width to the right and half its height up from
                // the row's bottom edge.
                popupMenu.showAsDropDown(holder.container,holder.container.getWidth()/2, -holder.container.getHeight()/2);
                return true;
            }
        });
        return view;
    }


    /**
     * A null list is ignored and keeps the current items. Otherwise the entries are copied into
     * the adapter's own list.
     */
    public void replaceComments(List<AVObject> comments){
        if(comments != null){
            this.comments.clear();
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }
    }

    public void appendComments(List<AVObject> comments){
        if(comments != null){
            this.comments.addAll(comments);
            notifyDataSetChanged();
        }
    }

    /**
     * New comments go to the top.
     */
    public void addComment(AVObject comment){
        if(comment != null){
            this.comments.add(0, comment);
            notifyDataSetChanged();
        }
    }


    @Override
    public void onPopupItemClick(int type, final Object target) {
        // A target that is not an AVObject only dismisses the popup.
        if(target instanceof AVObject){
            //处理被点击的评论：删除 or 回复
            if (type == 0){
                //回复
                EventBus.getDefault().post(new ReplyEvent((AVObject)target));

            }else if (type == 1){
                //删除
                ((AVObject) target).deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(AVException e) {
                        // On success the comment is removed from the list only after the server
                        // delete. When article data is present, CommentsCount on its nested
                        // ArticleData object is decremented from the local value (10 becomes 9)
                        // and saved. A NamedFlag carrying the article id and false is then posted.
                        if(e == null) {
                            ToastUtils.showToast(context, "删除评论成功");
                            /**
                             * 文章评论数递减，刷新list
                             */
                            if(articleData == null){
                                EventBus.getDefault().post(new NamedFlag());
                            }else {
                                AVObject articleObject = articleData.getAVObject("ArticleData");
                                if(articleObject != null){
                                    articleObject.put("CommentsCount", articleObject.getInt("CommentsCount") - 1);
                                    articleObject.saveInBackground();
                                }
                                EventBus.getDefault().post(new NamedFlag(articleData.getObjectId(), false));
                            }
                            comments.remove(target);
                            notifyDataSetChanged();
                        }else {
                            ToastUtils.showToast(context, e.getMessage());
                        }

                    }
                });

            }
        }

        // The popup closes immediately for any choice. A delete finishes later in its callback.
        if(popupMenu != null){
            popupMenu.dismiss();
        }
    }

    public void setArticleData(AVObject articleData) {
        this.articleData = articleData;
    }

    //自定义ViewHolder需要将自定义布局中的控件一一code进来
    class ViewHolder{
        // 评论条目容器
        public View container;
        // 用户头像
        public ImageView avatar;
        // 用户名
        public TextView usernameText;
        // 评论内容
        public TextView contentText;
        // 回复评论
        public TextView replyText;
        // 评论时间
        public TextView timeText;
        //点赞信息
        View likeView;
        ImageView likeIcon;
        TextView likeCountText;
    }
}
