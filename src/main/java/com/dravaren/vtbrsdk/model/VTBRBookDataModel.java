/*
 * Carries one recognition result out to listeners: page ids and page numbers, the book details and
 * similar books taken from the recognition response, free-form extra data and the total time
 * taken. Every field is public and mutable, and toString prints all of them for logging.
 */
package com.dravaren.vtbrsdk.model;

import android.support.annotation.Nullable;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

import java.util.List;

/**
 * @Description VTBRBookDataModel 识别到的书籍信息
 */

public class VTBRBookDataModel {

    /**
     * The int fields start at -1, so -1 means the result left that field unfilled.
     */
    public int bookId = -1;     //书籍id
    public int pageId = -1;     //书籍页面id
    public int pageType = -1;   //书籍页面类型 1：封面 / 2：正常 / 3：封底
    public int pagination = -1; //逻辑页码
    public int physicalIndex = -1; //物理页码
    @Nullable
    public RecognizeEntity.BrsBean.DataBean.BookBean bookInfo; //书籍主要信息

    public List<RecognizeEntity.BrsBean.DataBean.SimilarBooksBean> similarBooks;    //相似书籍信息

    public String extraData;    //扩展信息

    public long elapsedTime;    //本次识别总耗时

    @Override
    public String toString() {
        return "VTBRBookDataModel{" +
                "bookId=" + bookId +
                ", pageId=" + pageId +
                ", pageType=" + pageType +
                ", pagination=" + pagination +
                ", physicalIndex=" + physicalIndex +
                ", extraData='" + extraData + '\'' +
                ", bookInfo=" + bookInfo +
                ", similarBooks=" + similarBooks +
                ", elapsedTime=" + elapsedTime +
                '}';
    }

    /**
     * A non-static inner class, so an instance can only be created through an enclosing
     * VTBRBookDataModel. Unlike the outer extraData, its extraData starts as an empty string
     * rather than null.
     */
    @Deprecated
    public class PageInfoModel {
        public int pageId = -1;     //书籍页面id
        public int pageType = -1;   //书籍页面类型 1：封面 / 2：正常 / 3：封底
        public int pagination = -1; //逻辑页码
        public int physicalIndex = -1; //物理页码
        public String extraData = "";
    }
}
