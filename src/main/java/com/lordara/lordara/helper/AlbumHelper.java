/*
 * Deletes one album picture on the server through a shared singleton. getInstance rebinds the
 * single instance to the latest activity and user. doDelete then builds a new HttpHelper on each
 * call and posts to the album delete path with that user's token and the picture's id.
 */
package com.lordara.lordara.helper;

import android.app.Activity;

import com.lordara.libs.net.Response;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.AlbumPicture;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AlbumHelper {
    private Activity mActivity;
    private User loginUser;
    private static AlbumHelper albumHelper;
    //删除的照片列表
    private List<Integer> DeletePics=new ArrayList<Integer>();

    private AlbumHelper(){
    }
    /**
     * Every call returns the same instance, set to the calling activity and user.
     */
    public static AlbumHelper getInstance(Activity activity,User loginUser){
        if(albumHelper==null){
            albumHelper = new AlbumHelper();
        }
        albumHelper.mActivity = activity;
        albumHelper.loginUser=loginUser;
        return albumHelper;
    }

    public void doDelete(final AlbumPicture picture){
        // A fresh HttpHelper is built on the activity held at the moment doDelete runs.
        HttpHelper mHttpHelper =  new HttpHelper(mActivity);
        mHttpHelper.post(Request.getRequset("/album/del_pic"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if(response.getSuccess()==Constants.STATUS_SUCCESS)
                {
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // loginUser is read from the singleton when getParams runs, so a getInstance call
                // in between would supply a different user's token.
                params.put("tk",loginUser.tk);
                StringUtils.listToString2(DeletePics,",");
                // Only this one picture's id is sent as pic_ids.
                params.put("pic_ids", picture.pi);
                return params;
            }
        });
    }
}
