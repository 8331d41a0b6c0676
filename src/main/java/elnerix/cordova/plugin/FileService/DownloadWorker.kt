/*
 * Keeps a per-directory registry of UrlInfo records and starts downloads and playlist parsing as
 * coroutines. getUrlInfo is the lookup-or-create entry point. It turns a URL into a directory key
 * and a file-name key and looks the name up in that directory's UrlInfoSearchItem, using either a
 * map or a sorted list depending on VideoPlayer_Content.useHashSet. When the record is missing it
 * inserts a new UrlInfo. Signatures are pooled in m_listSignature so that equivalent ones resolve
 * to one registered instance, which getUrlInfo attaches to records and their child playlists.
 * resetUrlInfo clears parse state across the registry.
 */
package elnerix.cordova.plugin.FileService

import android.util.Log

import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

import elnerix.cordova.plugin.VideoPlayer.Common_Utils
import elnerix.cordova.plugin.VideoPlayer.VideoPlayer_Content

class DownloadWorker (_fileService: FileService){

    /**
     * A mutable stop flag shared by reference between a caller and the DownloadParameter objects
     * built with it. Setting cancel to true makes every parameter holding this token report
     * isCancel() as true.
     */
    class CancelToken{
        var cancel:Boolean = false;

        fun isCancel():Boolean{
            return cancel;
        }

    }

    /**
     * Carries one request's URL, signature, target UrlInfo, time range and flags. The cancel
     * token, reload flag and priority are fixed after construction, while the other fields can
     * still be changed by later code.
     */
    class DownloadParameter(_url : String?=null,
                            _signature : SignatureInfo?=null,
                            _urlInfo : UrlInfo,
                            _startTime : Double = 0.0,
                            _endTime : Double = 0.0,
                            _isStorageSave : Boolean = false,
                            _play_list_id : String? = null,
                            _cancelToken : CancelToken? = null,
                            _isOffline : Boolean = false,
                            _reload : Boolean = false,
                            _priority :OperationItem.Priority= OperationItem.Priority.Normal
    ){
        public var m_url : String? = _url;
        public var m_signature : SignatureInfo? = _signature;
        public var m_urlInfo: UrlInfo = _urlInfo;
        public var m_startTime : Double = _startTime;
        public var m_endTime : Double = _endTime;
        public var m_isStorageSave : Boolean = _isStorageSave;
        public var m_play_list_id : String? = _play_list_id;
        public val m_cancelToken : CancelToken? = _cancelToken;
        public var m_isOffline : Boolean = _isOffline;
        public val m_reload : Boolean = _reload;
        public val m_priority : OperationItem.Priority = _priority;

        /**
         * Negative times are clamped, so 0.0 is the smallest value later code sees; for example
         * _startTime = -3.5 becomes m_startTime = 0.0.
         */
        init{
            if(_startTime < 0.0) m_startTime = 0.0;
            if(_endTime < 0.0) m_endTime = 0.0;
        }

        /**
         * Without a token this returns false, so a parameter built with no token can never be
         * cancelled.
         */
        fun isCancel():Boolean{
            m_cancelToken?.let{
                return m_cancelToken.isCancel();
            }
            return false;
        }

        /**
         * Shallow copy: the new object gets the same signature, UrlInfo and cancel token
         * references, so cancelling the token cancels the clone and the original together. The
         * already clamped times pass through init again unchanged.
         */
        fun clone() : DownloadParameter{
            return DownloadParameter(m_url,m_signature,m_urlInfo,m_startTime,m_endTime,m_isStorageSave,m_play_list_id,m_cancelToken,m_isOffline,m_reload,m_priority);
        }
    }


    /**
     * Plain holder for one entry found in a playlist: the line span it covers, the line to replace
     * and its replacement text, the resolved URLs, a time value, and its tag and file types. Only
     * the start and end line numbers are var, so they alone can be adjusted after creation.
     */
    class PlaylistParseCollection(_startLineNum : Int,          //開始行
                                  _endLineNum : Int,            //終了行
                                  _changeLineNum : Int,         //変更行
                                  _changeLineString : String,   //変更文字列
                                  _baseUrl : String,            //ベースとなるURL
                                  _fullUrl : String,            //ベースにファイル名
                                  _time : Double,               //時間
                                  _tagType : UrlInfo.PlayListTagType, //タグタイプ
                                  _fileType : UrlInfo.FileType  //タイプ(Key,Seg,Playlist,Img)
    ){
        public var m_startLineNum : Int = _startLineNum;          //開始行
        public var m_EndLineNum : Int = _endLineNum;              //終了行
        public val m_changeLineNum : Int = _changeLineNum;        //変更行
        public val m_changeLineString : String = _changeLineString;  //変更文字列
        public val m_defaultUrl : String = _baseUrl;              //ベースとなるURL
        public val m_fullUrl : String = _fullUrl;                    //ベースにファイル名
        public val m_time : Double = _time;                          //時間
        public val m_tagType : UrlInfo.PlayListTagType = _tagType;   //タグタイプ
        public val m_fileType : UrlInfo.FileType = _fileType;        //タイプ(Key,Seg,Playlist,Img)
    }


    var m_parentFileService: FileService = _fileService;


    var m_queue : OperationQueueEx = OperationQueueEx("DownloadQueue",3);  //ダウンロードキューイング用リスト


    /**
    * @method resetUrlInfo
    * @brief ディレクトリー単位で保持しているコンテンツデータの確認済フラグをリセットする
    * @param void
    * @return void
    */
    fun resetUrlInfo(){
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "resetUrlInfo")
        Log.d(logHeader, "start - [${Thread.currentThread().name}]")
        try{
            // Walks every directory, every FileType map in m_mapUrlInfo2 and every UrlInfo in it.
            // For each one it clears m_parsePlaylist and zeroes m_lastChilePlaylistCount. Records
            // held only in the list-based m_mapUrlInfo are not visited.
            for(item in m_listSearchItem){
                for(key in item.value.m_mapUrlInfo2){
                    for(key2 in key.value){
                        key2.value.m_parsePlaylist = false;
                        key2.value.m_lastChilePlaylistCount = 0;
                    }
                }
            }

        }catch(e: Exception){
            // An exception stops the walk part-way; entries already visited stay reset and the
            // error is only logged.
            Log.e(logHeader,"Exception : " + e);
        }finally{
            Log.d(logHeader, "end");
        }
    }


    /**
     * Registry root holding one UrlInfoSearchItem per directory string, created lazily by
     * getUrlInfo. Each item keeps per-FileType collections in two forms: m_mapUrlInfo, lists kept
     * in file-name order by inserting at the binary-search position, and m_mapUrlInfo2, maps keyed
     * by file name.
     */
    var m_listSearchItem :ConcurrentHashMap<String,UrlInfoSearchItem> = ConcurrentHashMap(); //UrlInfoの検査処理に使用する；キーはディレクトリ名


    /**
     * Registered signatures, searched by getSignatureInfo and extended by getUrlInfo, so records
     * with matching signatures point at one shared instance.
     */
    var m_listSignature : MutableList<SignatureInfo> = mutableListOf();

    /**
     * @method getUrlInfo
     * @brief urlで管理しているダウンロードリストから指定されたURLの情報を返す
     * @param _url
     * @param _signature
     * @param _isInsert
     * @param _isSignatureCheck シグネーチャーの情報更新を行う場合インストを行う
     * @param _isFileName
     * @param _isOldType
     * @return urlの情報
     */
    @Synchronized fun getUrlInfo(_url: String, _signature: SignatureInfo?,_isInsert:Boolean = true,_isSignatureCheck:Boolean = false,_isFileName :Boolean=false,_isOldType :Boolean = false,_noLog:Boolean = false):UrlInfo?{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getUrlInfo")
        if(!_noLog)
            Log.d(logHeader, "start - [${Thread.currentThread().name}] - url[${_url}]")

        var urlDirectory : String;
        var filename : String = _url;
        var retData : UrlInfo? = null;
        var signatureInfo : SignatureInfo? = _signature;
        // Read once per call so that lookup and insertion use the same collection form within the
        // call.
        var isUseHash  = VideoPlayer_Content.useHashSet;

        //ディレクトリ単位でURLを管理したコレクションの検索結果
        var index2: Int = -1;
        // index2 stays -1 unless the list search misses; then it holds the insertion position that
        // keeps the list sorted. The two temporaries end up pointing at the collection searched
        // last, which is where a new record is inserted.
        var urlInfoList_tmp: MutableList<UrlInfo> = mutableListOf();
        var urlInfoMap_tmp: ConcurrentHashMap<String, UrlInfo> = ConcurrentHashMap();

        //バイナリサーチで二分検索
        fun binarySearch(item: UrlInfoSearchItem, fileType: UrlInfo.FileType) {
            // With hashing on, this is a direct map lookup by file name. The !! throws if the item
            // has no collection for this FileType; the outer catch logs that and the call returns
            // null.
            if (isUseHash) {
                urlInfoMap_tmp = item.m_mapUrlInfo2[fileType]!!;
                retData = urlInfoMap_tmp[filename];
            } else {
                urlInfoList_tmp = item.m_mapUrlInfo[fileType]!!;
                if (urlInfoList_tmp.size > 0) {
                    //検索範囲
                    var min: Int = 0;
                    var top = urlInfoList_tmp.size - 1;
                    //開始位置
                    var index:Int = urlInfoList_tmp.size / 2;
                    // Halving search over the sorted list. With names [a, c, e] and key d, index
                    // starts at 1 (c < d), so min becomes 2 and index becomes 2 (e > d); min
                    // equals index, so index2 = 2 and d goes before e. Key f instead ends at index
                    // 2 = top with e < f, giving index2 = 3, an append.
                    while (true) {
                        val fileName = urlInfoList_tmp[index].fileName;
                        if (fileName == filename) {
                            retData = urlInfoList_tmp[index];
                            break;
                        } else {
                            // Plain String order; insertions at index2 rely on this same order to
                            // keep the list searchable.
                            val comp = fileName.compareTo(filename);

                            if (comp < 0) {
                                if (index == top) {
                                    //当てはまる場所がない場合後ろに登録
                                    index2 = index +1;
                                    break;
                                }
                                //中心を底とし上の範囲を検索;開始位置は中心+1
                                min = index + 1;
                                index = (top + min) / 2;
                            } else {
                                if (min == index) {
                                    //当てはまる場所がない場合前に登録
                                    index2 = index;
                                    break;
                                }
                                //中心を天井とし下の範囲を検索;開始位置は中心-1
                                top = index - 1;
                                index = (top + min) / 2;

                            }
                        }
                    }

                } else {
                    //存在しないので先頭に追加
                    index2 = 0;
                }
            }

        }

        // Recursively sets signatureInfo on every descendant playlist, walking m_childPlayList2 or
        // m_childPlayList to match the collection form. urlInfo's own m_signature is not touched,
        // so the caller sets it first.
        fun resetSignature(urlInfo: UrlInfo?) {
            if (isUseHash) {
                urlInfo?.let {
                    for (info in urlInfo.m_childPlayList2) {
                        info.value.m_signature = signatureInfo
                        if (info.value.m_childPlayList2.size > 0) {
                            resetSignature(info.value)
                        }
                    }
                }
            } else {
                urlInfo?.let {
                    for (info in urlInfo.m_childPlayList) {
                        info.m_signature = signatureInfo
                        if (info.m_childPlayList.size > 0) {
                            resetSignature(info)
                        }
                    }
                }
            }
        }


        try{
            //urlの分解
            urlDirectory = if(_isFileName)"" else Common_Utils.getUrlDirectory(URL(_url));
            // The key is either the URL's file-name part (old naming, set globally or per call) or
            // the whole URL encoded. The same URL therefore yields different keys in the two
            // modes, so lookups and inserts for one record must use the same mode.
            if(FileService_Content.isOldFileName || _isOldType){
                if(!_isFileName) filename = Common_Utils.getUrlFileName(_url);
            }else{
                if(!_isFileName)filename = Common_Utils.urlEncode(_url);
            }

            Common_Utils.checkMovieType_as_FileName(filename).let{
                if(_isFileName ){
                    // The directory is unknown for an internal name, so every directory is
                    // searched in turn and the first hit wins.
                    for(item2 in m_listSearchItem){
                        binarySearch(item2.value,it);
                        if(retData != null) break;
                    }

                }else{
                    // The directory item is created on first use. putIfAbsent returns the existing
                    // item if another writer added one in between, and that item is used so no
                    // entry is lost.
                    var item : UrlInfoSearchItem? = m_listSearchItem[urlDirectory];
                    if(item == null){
                        item = UrlInfoSearchItem();
                        var item2 : UrlInfoSearchItem? = m_listSearchItem.putIfAbsent(urlDirectory,item);
                        if(item2 != null){
                            item = item2;
                        }
                    }
                    binarySearch(item,it)
                }
            }

            //内部ファイル名の場合は見つからなければ抜ける
            if(_isFileName && retData == null)
                // Lookups by internal name never insert.
                return null;

            //signature情報のアップデートを行う場合
            if(_isSignatureCheck){
                //見つからなかった場合は新規追加を行う
                if(retData == null){
                    // A missing record gets either an already registered equivalent signature or a
                    // newly registered copy. So it stores the caller's object only when that
                    // object is itself registered.
                    if(_signature != null){
                        signatureInfo = this.getSignatureInfo(_signature,_noLog = _noLog);
                        if(signatureInfo == null){
                            //新規情報を作成
                            signatureInfo = _signature.duplicate();
                            this.addSignatureInfo(signatureInfo!!);
                        }
                    }
                }else if(_signature != null && retData!!.m_signature == null){
                    // An existing record with no signature adopts the shared one and passes it
                    // down to all child playlists. A record that already has a signature is left
                    // unchanged.
                    signatureInfo = this.getSignatureInfo(_signature,_noLog = _noLog);
                    if(signatureInfo == null){
                        //新規情報を作成
                        signatureInfo = _signature.duplicate();
                        this.addSignatureInfo(signatureInfo!!);
                    }

                    retData!!.m_signature = signatureInfo;
                    if(isUseHash){
                        if(retData!!.m_childPlayList2.size > 0){
                            resetSignature(retData!!);
                        }
                    }else{
                        if(retData!!.m_childPlayList.size > 0){
                            resetSignature(retData!!);
                        }
                    }
                }
            }

            //見つからなかった場合は自動追加する
            if(retData == null && _isInsert){
                //見つかった場所に追加
                retData = UrlInfo(URL(_url),signatureInfo,_isOldType);
                if(isUseHash){
                    urlInfoMap_tmp.put(filename, retData!!)
                }else{
                    // In list mode the record is placed at index2 so the list stays sorted; index2
                    // equal to the size, such as 3 for three entries, means append.
                    if(index2 != -1){
                        if(index2 < urlInfoList_tmp.size)
                            urlInfoList_tmp.add(index2,retData!!)
                        else
                            urlInfoList_tmp.add(retData!!)
                    }

                }
            }


        } catch(e: Exception){
            // The failure is only logged, and whatever retData held at that point is returned,
            // possibly null.
            Log.e(logHeader,"Exception : " + e);
        }finally{
            if(!_noLog)
                Log.d(logHeader, "end [" + _url +"]");
        }
        return retData;
    }

    /**
     * @method getSignatureInfo
     * @brief SignatureInfoの情報取得を行う
     * @param _signature
     * @return Signatureの情報;null時対象がなし
     */
     fun getSignatureInfo(_signature : SignatureInfo,_noLog:Boolean = false):SignatureInfo?{
        val logHeader = Common_Utils.createLogHeader(s_ClassName, "getSignatureInfo")
        if(!_noLog)
            Log.d(logHeader, "start - [${Thread.currentThread().name}]")

         var retData : SignatureInfo? = null;
        var finded :Boolean = false;
        try{
            //まずインスタンス単位で確認
            for(obj in m_listSignature){
                // Identity is checked first, so a caller passing a registered instance gets that
                // same instance back.
                if(_signature === obj){
                    retData = obj;
                    finded = true;
                    break;
                }
            }
            //見つからない場合は内容での確認を行う
            if(!finded){
                //タイプ名で検索
                val typeName = _signature.typeName;
                // Then content is compared: only entries with the same typeName are checked with
                // checkConform, and the first match is returned. A null result means nothing
                // matches.
                for(obj in m_listSignature){
                    if(typeName == obj.typeName){
                        //内容の確認を行う
                        if(obj.checkConform(_signature)){
                            retData = obj;
                            break;
                        }
                    }
                }
            }

        }catch(e: Exception){
            Log.e(logHeader,"Exception : " + e);
        }finally{
            if(!_noLog)
                Log.d(logHeader, "end");
        }

        return retData;
    }

    /**
     * @method addSignatureInfo
     * @brief SignatureInfoのリストへの登録を行う
     * @param _signature
     * @return void
     */
    fun addSignatureInfo(_signature : SignatureInfo){
        // No duplicate check is done here; getUrlInfo calls this only after getSignatureInfo
        // returned null.
        m_listSignature.add(_signature);
    }


    /**
     * @method download
     * @brief urlのダウンロードを行う
     * @param dlParam : ダウンロードパラメータ
     * @return Deferred<Boolean>
     */
    fun download(dlParam : DownloadParameter): Deferred<Boolean> = CoroutineScope(Dispatchers.Default).async { downloadWorkerDownload(dlParam) };


    /**
     * @fun parsePlaylist
     * @brief playlist内にm3u8ファイルが存在する場合を処理する
     * @param _urlInfo   :urlの情報
     * @param _starttime :再生開始時分
     * @param _endtime   :再生終了時分
     * @param _isOffline :オフライン再生対応
     * @param _isReload  :再読み込み
     * @return Deferred<Boolean>
     */
    fun parsePlaylist(_urlInfo :UrlInfo,_starttime :Double = 0.0,_endtime:Double = 0.0,_isOffline :Boolean,_isReload:Boolean): Deferred<Boolean> = CoroutineScope(Dispatchers.Default).async { parsePlaylist(_urlInfo,_isReload,_starttime,_endtime,_isOffline) };


    val m_mutexUrlInfo = Mutex();


    /**
     * @method urlInfoLogWrite
     * @brief urlInfoの中身を出力
     * @param void
     * @return void
     */
    fun urlInfoLogWrite(){
        // Debug dump that covers only the list-based m_mapUrlInfo; records kept solely in the hash
        // maps do not appear.
        Log.d("urlInfoLogWrite", "start - [${Thread.currentThread().name}]")
        Log.d("urlInfoLogWrite", "this hashCode : ${System.identityHashCode(this)}")

        for(item in m_listSearchItem){
            val sample = "directory : ${item.key}";
            System.out.print(sample);

            for(fileType in item.value.m_mapUrlInfo) {
                Log.d("urlInfoLogWrite", "  " + "{")
                Log.d("urlInfoLogWrite", "  fileType : " + fileType.key)
                for(element in fileType.value) {
                    Log.d("urlInfoLogWrite", "    " + "{")

                    Log.d("urlInfoLogWrite", "               hashCode : ${System.identityHashCode(element)}")
                    Log.d("urlInfoLogWrite", "                    url : " + element.m_url)
                    Log.d("urlInfoLogWrite", "              directory : " + element.m_Directory)
                    Log.d("urlInfoLogWrite", "               fileName : " + element.m_FileName)
                    Log.d("urlInfoLogWrite", "               saveName : " + element.m_SaveFileName)
                    Log.d("urlInfoLogWrite", "               filePath : " + element.m_filePath)
                    Log.d("urlInfoLogWrite", "              isOldType : " + element.m_isOldType)
                    Log.d("urlInfoLogWrite", "    " + "          signature : ")
                    // m_signature が存在する場合に実行
                    val signatureTmp = element.m_signature?.let { signatureObj ->
                        signatureObj as CloudFrontSigunature  // CloudFrontとしてキャストする
                    }

                    // Only the CloudFront cookie fields are printed; the signature value is masked
                    // as *** while the key pair id and policy are printed in full.
                    signatureTmp?.let { sigunature ->  // signatureが存在するときのみ実行
                        Log.d("urlInfoLogWrite", "      " + "{")
                        Log.d("urlInfoLogWrite", "      hashCode : ${System.identityHashCode(sigunature)}")
                        Log.d("urlInfoLogWrite", "      " + "CloudFront-Signature -- ")
                        Log.d("urlInfoLogWrite", "      " + "value " + "***")
                        Log.d("urlInfoLogWrite", "      " + "path " + sigunature.m_path)

                        Log.d("urlInfoLogWrite", "      " + "CloudFront-Key-Pair-Id")
                        Log.d("urlInfoLogWrite", "      " + "value " + sigunature.m_cloudFrontKeyPairId)
                        Log.d("urlInfoLogWrite", "      " + "path " + sigunature.m_path)

                        Log.d("urlInfoLogWrite", "      " + "name CloudFront-Policy")
                        Log.d("urlInfoLogWrite", "      " + "value " + sigunature.m_cloudFrontPolicy)
                        Log.d("urlInfoLogWrite", "      " + "path " + sigunature.m_path)
                        Log.d("urlInfoLogWrite", "      " + "}")
                    }

                    Log.d("urlInfoLogWrite", "    " + "      childPlayList : ")
                    // Child playlists are listed by URL only, and time-cut playlists with their
                    // file path and both time ranges.
                    for(subElement in element.m_childPlayList) {
                        Log.d("urlInfoLogWrite", "      " + "{")
                        Log.d("urlInfoLogWrite", "      hashCode : ${System.identityHashCode(subElement)}")

                        Log.d("urlInfoLogWrite", "           url : " + subElement.m_url)
                        Log.d("urlInfoLogWrite", "      " + "}")
                    }
                    Log.d("urlInfoLogWrite", "    " + "timeCutPlaylistList : ")
                    for(timeContent in element.m_timeCutPlaylistList) {
                        Log.d("urlInfoLogWrite", "      " + "{")
                        Log.d("urlInfoLogWrite", "               filePath : " + timeContent.m_filePath)
                        Log.d("urlInfoLogWrite", "              startTime : " + timeContent.m_starttime)
                        Log.d("urlInfoLogWrite", "                endTime : " + timeContent.m_endtime)
                        Log.d("urlInfoLogWrite", "      playlistStartTime : " + timeContent.m_playlistStartTime)
                        Log.d("urlInfoLogWrite", "        playlistEndTime : " + timeContent.m_playlistEndTime)
                        Log.d("urlInfoLogWrite", "      " + "}")
                    }
                    Log.d("urlInfoLogWrite", "    " + "}")
                }

                Log.d("urlInfoLogWrite", "  " + "}")
            }
        }

    }

    companion object{
        /**
         * Class name used as the first part of the log headers built with createLogHeader.
         */
        internal val s_ClassName = DownloadWorker::class.java.getName();
    }

}
