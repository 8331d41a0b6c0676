/*
 * Gathers the constants and enums that the plugin's classes share: feature flags, zoom limits,
 * drawing-layer names with their option maps, permission request codes, and the definitions of
 * APIs, error codes, movie types, pause causes, touch types and overlay sizes. Nothing here can be
 * changed at run time; the option maps are read-only maps built once when the companion is
 * initialised. VideoPlayer_ArgumentCheck keys its spec table by APIInfo and reports a failed check
 * with ErrorCode.Argument together with the APIInfo of the call.
 */
package elnerix.cordova.plugin.VideoPlayer

/**
 * プラグイン共通の定義(API、エラーコード、各種定数)
 */
class VideoPlayer_Content {

    /**
     * Constants declared const are inlined at compile time wherever they are used; the map and
     * list values are built once when the class loads.
     */
    companion object {

        /** プレイリストの子リストをハッシュ(m_childPlayList2)で持つか。false は m_childPlayList を使う */
        const val useHashSet: Boolean = false

        /** プレイリスト解析の詳細ログを出すか */
        const val debugLog: Boolean = false

        /** トラッキング画像を確認用に書き出すか */
        const val DEBUG_TrackerImage_Show: Boolean = true

        /** 取得画像Wの指定が無い場合の基準値 */
        const val baseCaptureImageSizeW: Double = 1080.0

        /** 表示拡大率の上限 */
        const val MAX_ZOOMIN: Double = 5.0
        /** 表示拡大率の下限 */
        const val MAX_ZOOMOUT: Double = 1.0

        /** メインビューの名称 */
        const val MAINVIEW_NAME: String = "mainView"

        /** 標準の描画レイヤー */
        const val CANVASLAYER_DEFAULT_NAME: String = "default"
        /**
         * The type allows null but the value is always a map; the zPosition 0 is an Int, the same
         * type that argument conversion gives zPosition in caller options, and it puts the default
         * layer below the two fullscreen layers.
         */
        val CANVASLAYER_DEFAULT_OPTION: Map<String, Any>? = mapOf("zPosition" to 0)

        /** フルスクリーンのボタン用レイヤー */
        const val CANVASLAYER_FULLSCREEN_NAME: String = "fullscreen"
        /**
         * zPosition 1000 places the fullscreen button layer above the default layer at 0, and
         * isFadeout is set only on the two fullscreen layers.
         */
        val CANVASLAYER_FULLSCREEN_OPTION: Map<String, Any>? = mapOf("zPosition" to 1000, "isFadeout" to true)

        /** フルスクリーンのシークバー用レイヤー */
        const val CANVASLAYER_FULLSCREEN_SEEKBAR_NAME: String = "fullscreenSeekbar"
        /**
         * 1001 is one above the fullscreen button layer, so the seekbar layer is stacked over the
         * buttons.
         */
        val CANVASLAYER_FULLSCREEN_SEEKBAR_OPTION: Map<String, Any>? = mapOf("zPosition" to 1001, "isFadeout" to true)

        /** 分離レイヤーにできない名称 */
        val CANVASLAYER_NOT_USE_NAMES: List<String> = listOf(
            CANVASLAYER_DEFAULT_NAME,
            CANVASLAYER_FULLSCREEN_NAME,
            CANVASLAYER_FULLSCREEN_SEEKBAR_NAME
        )

        /** パーミッション要求のリクエストコード */
        const val REQUESTCODE_CAMERA_PERMISSION: Int = 1001
        /**
         * Each permission has its own code from 1001 to 1004, so a permission result can be
         * matched to the request that asked for it.
         */
        const val REQUESTCODE_RECORD_AUDIO_PERMISSION: Int = 1002
        const val REQUESTCODE_READ_EXTERNAL_STORAGE_PERMISSION: Int = 1003
        const val REQUESTCODE_WRITE_EXTERNAL_STORAGE_PERMISSION: Int = 1004
    }

    /**
     * API定義
     * action : JavaScriptから呼ばれる操作名
     * actionID : エラーコード(vp_{actionID}_{errorNo})に使う番号
     * japanese : ログ・エラー詳細に使う表示名
     */
    enum class APIInfo(val action: String, val actionID: Int, val japanese: String) {
        /**
         * Entry with actionID 0 and action "error", for failures that cannot be tied to any named
         * API.
         */
        Error("error", 0, "API呼び出し"),
        /**
         * Init is the only API whose spec in VideoPlayer_ArgumentCheck requires just authAPI.
         */
        Init("init", 1, "初期化"),
        LogShowUrlInfo("logShowUrlInfo", 2, "URL情報ログ出力"),
        CreateDrawingLayer("createDrawingLayer", 3, "描画レイヤー作成"),
        RemoveDrawingLayer("removeDrawingLayer", 4, "描画レイヤー削除"),
        ChangeOptionDrawingLayer("changeOptionDrawingLayer", 5, "描画レイヤー設定変更"),
        DrawImage("drawImage", 6, "画像描画"),
        UpdateImage("updateImage", 7, "画像更新"),
        DrawText("drawText", 8, "テキスト描画"),
        UpdateText("updateText", 9, "テキスト更新"),
        DrawLine("drawLine", 10, "線描画"),
        UpdateLine("updateLine", 11, "線更新"),
        DrawRect("drawRect", 12, "矩形描画"),
        UpdateRect("updateRect", 13, "矩形更新"),
        DrawOval("drawOval", 14, "楕円描画"),
        UpdateOval("updateOval", 15, "楕円更新"),
        DrawBase64Image("drawBase64Image", 16, "Base64画像描画"),
        UpdateBase64Image("updateBase64Image", 17, "Base64画像更新"),
        DrawPolygon("drawPolygon", 18, "多角形描画"),
        UpdatePolygon("updatePolygon", 19, "多角形更新"),
        DrawArc("drawArc", 20, "円弧描画"),
        UpdateArc("updateArc", 21, "円弧更新"),
        DrawPolygonalLine("drawPolygonalLine", 22, "折れ線描画"),
        UpdatePolygonalLine("updatePolygonalLine", 23, "折れ線更新"),
        DrawTextBox("drawTextBox", 24, "テキストボックス描画"),
        UpdateTextBox("updateTextBox", 25, "テキストボックス更新"),
        DrawSeekbar("drawSeekbar", 26, "シークバー描画"),
        UpdateSeekbar("updateSeekbar", 27, "シークバー更新"),
        ClearShape("clearShape", 28, "図形消去"),
        ClearAllShape("clearAllShape", 29, "全図形消去"),
        MoveShape("moveShape", 30, "図形移動"),
        ScaleShape("scaleShape", 31, "図形拡大縮小"),
        RotateShape("rotateShape", 32, "図形回転"),
        CreateCacheTrash("createCacheTrash", 33, "キャッシュ領域確保"),
        ClearCache("clearCache", 34, "キャッシュ削除"),
        GetInfoOffline("getInfoOffline", 35, "オフライン情報取得"),
        CancelDownloadOffline("cancelDownloadOffline", 36, "オフラインダウンロード中止"),
        CancelDownloadIdOffline("cancelDownloadIdOffline", 37, "オフラインID指定ダウンロード中止"),
        SearchResultNotification("searchResultNotification", 38, "検索結果通知"),
        OfflinePlayer("offlinePlayer", 39, "オフライン再生"),
        SetPlayerVolume("setPlayerVolume", 40, "音量設定"),
        StartPlayer("startPlayer", 41, "プレイヤー起動"),
        ShowPlayer("showPlayer", 42, "プレイヤー表示"),
        HidePlayer("hidePlayer", 43, "プレイヤー非表示"),
        RemovePlayerEvent("removePlayerEvent", 44, "プレイヤーイベント削除"),
        AddPlayerEvent("addPlayerEvent", 45, "プレイヤーイベント追加"),
        ExitPlayer("exitPlayer", 46, "プレイヤー終了"),
        SetPlayerCurrentTime("setPlayerCurrentTime", 47, "再生位置設定"),
        GetPlayerCurrentTime("getPlayerCurrentTime", 48, "再生位置取得"),
        Preload("preload", 49, "プリロード"),
        ChangeMovie("changeMovie", 50, "動画切替"),
        PlayPlayer("playPlayer", 51, "再生"),
        PausePlayer("pausePlayer", 52, "一時停止"),
        ChangeRatePlayer("changeRatePlayer", 53, "再生速度変更"),
        ForwardPlayer("forwardPlayer", 54, "早送り"),
        BackwardPlayer("backwardPlayer", 55, "巻き戻し"),
        HeadSeekPlayer("headSeekPlayer", 56, "頭出し"),
        SetWebViewHitCheckArea("setWebViewHitCheckArea", 57, "WebView判定領域設定"),
        SetZPosition("setZPosition", 58, "図形Zポジション設定"),
        ChangeNativePlayerDisplayPosition("changeNativePlayerDisplayPosition", 59, "表示位置変更"),
        EnableZoomNativePlayerDisplayWithPinchGesture("enableZoomNativePlayerDisplayWithPinchGesture", 60, "ピンチ拡大設定"),
        EnableMoveNativePlayerDisplayWithDrag("enableMoveNativePlayerDisplayWithDrag", 61, "ドラッグ移動設定"),
        EnableResetNativePlayerDisplayWithDoubleTap("enableResetNativePlayerDisplayWithDoubleTap", 62, "ダブルタップ復帰設定"),
        /**
         * The action string "fullscreenNativePlayer" differs from the constant name, so a lookup
         * from JavaScript must compare action and not name.
         */
        FullscreenPlayer("fullscreenNativePlayer", 63, "フルスクリーン再生"),
        RotateNativePlayer("rotateNativePlayer", 64, "プレイヤー回転"),
        GetNativePlayerStatus("getNativePlayerStatus", 65, "プレイヤー状態取得"),
        ZoomNativePlayerDisplay("zoomNativePlayerDisplay", 66, "表示拡大"),
        ChangeNativePlayerPosition("changeNativePlayerPosition", 67, "プレイヤー位置変更"),
        ChangeNativePlayerSize("changeNativePlayerSize", 68, "プレイヤーサイズ変更"),
        ChangeNativePlayerZPosition("changeNativePlayerZPosition", 69, "プレイヤーZポジション変更"),
        ChangeDeepestLayerStyle("changeDeepestLayerStyle", 70, "最背面レイヤースタイル変更"),
        GetLog("getLog", 71, "ログ取得"),
        SaveStorage("saveStorage", 72, "ストレージ保存"),
        RemoveStorage("removeStorage", 73, "ストレージ削除"),
        AddPlayerEventListener("addPlayerEventListener", 74, "プレイヤーイベントリスナー登録"),
        AddPlayerCurrentTimeListener("addPlayerCurrentTimeListener", 75, "再生位置リスナー登録"),
        AddDrawingTouchEventListener("addDrawingTouchEventListener", 76, "図形タッチリスナー登録"),
        AddTouchBeganEventListener("addTouchBeganEventListener", 77, "タッチ開始リスナー登録"),
        AddTouchMoveEventListener("addTouchMoveEventListener", 78, "タッチ移動リスナー登録"),
        AddTouchEndEventListener("addTouchEndEventListener", 79, "タッチ終了リスナー登録"),
        SetPlayTimeRange("setPlayTimeRange", 80, "再生範囲設定"),
        StartRecording("startRecording", 81, "録画開始"),
        StopRecording("stopRecording", 82, "録画停止"),
        GetRecordingInfo("getRecordingInfo", 83, "録画情報取得"),
        PlayRecordingData("playRecordingData", 84, "録画データ再生"),
        RemoveRecordingData("removeRecordingData", 85, "録画データ削除"),
        GetMovieDuration("getMovieDuration", 86, "動画長取得"),
        GetImageFromNativePlayer("getImageFromNativePlayer", 87, "画像取得"),
        GetCameraInfo("getCameraInfo", 88, "カメラ情報取得"),
        InitCameraDevice("initCameraDevice", 89, "カメラ起動"),
        ChangeOptionCameraDevice("changeOptionCameraDevice", 90, "カメラ設定変更"),
        StartTracking("startTracking", 91, "トラッキング開始"),
        StopTracking("stopTracking", 92, "トラッキング停止"),
        StartRTMPStreaming("startRTMPStreaming", 93, "RTMP配信開始"),
        /**
         * The actionIDs run from 0 to 94 with no gaps or repeats, so every API gets a distinct
         * code prefix.
         */
        StopRTMPStreaming("stopRTMPStreaming", 94, "RTMP配信停止")
    }

    /**
     * エラーコード
     * errorNo : エラーコード(vp_{actionID}_{errorNo})に使う番号
     * errorDetail : エラーの詳細
     * message : エラーの概要
     */
    enum class ErrorCode(val errorNo: Int, val errorDetail: String, val message: String) {
        /**
         * Success uses errorNo 0 and sits in the same enum as the failures, so the
         * vp_{actionID}_{errorNo} form can also express success.
         */
        Success(0, "正常に終了しました", "成功"),
        /**
         * Errors sent by VideoPlayer_ArgumentCheck use this code with the message text of the
         * failed check.
         */
        Argument(1, "引数が不正です", "引数エラー"),
        Internal(2, "内部処理に失敗しました", "内部エラー"),
        Exception(3, "例外が発生しました", "例外エラー"),
        MissingAction(4, "対応する操作がありません", "未対応の操作"),
        DownloadError(5, "ダウンロードに失敗しました", "ダウンロードエラー"),
        NetworkError(6, "ネットワークに接続できません", "ネットワークエラー"),
        PermissionError(7, "権限が許可されていません", "権限エラー"),
        ResourceError(8, "必要なリソースが利用できません", "リソースエラー"),
        Recording(9, "録画処理に失敗しました", "録画エラー"),
        /**
         * Recovery and Retry describe connection status rather than a failure, yet they share the
         * same code numbering.
         */
        Recovery(10, "接続が復旧しました", "復旧"),
        Retry(11, "接続を再試行しています", "再試行"),
        SavePhotoError(12, "写真の保存に失敗しました", "写真保存エラー"),
        SaveStorageError(13, "ストレージへの保存に失敗しました", "ストレージ保存エラー"),
        Canceled(14, "処理がキャンセルされました", "キャンセル")
    }

    /** 動画種別(JavaScriptの movieType と name で照合する) */
    enum class MovieType {
        /**
         * Matching is by name, so renaming a constant changes the movieType string that callers
         * must send.
         */
        VOD,
        LIVE,
        AUTO
    }

    /** 一時停止の理由(プレイヤーイベントの cause に入る) */
    enum class PauseCauseType(val action: String) {
        /**
         * The action strings are lower camel case, unlike the constant names, and they are the
         * text placed in cause.
         */
        ApiControl("apiControl"),
        ReachEnd("reachEnd"),
        RemoveHeadphone("removeHeadphone"),
        AppBackgrounding("appBackgrounding")
    }

    /** タッチイベントの種別(レスポンスの eventType に入る) */
    enum class TouchActionType(val responseName: String) {
        /**
         * responseName is the lower-case text placed in eventType, not the constant name.
         */
        Began("began"),
        Move("move"),
        End("end")
    }

    /** ビューに重ねる部品の大きさと重なり順 */
    class Layers {
        /** 読み込み中インジケータ背面のマスク */
        object LoadingIndicatorMask {
            /**
             * The mask's z of 1.0 is below the indicator's 2.0, so the indicator is drawn over its
             * mask.
             */
            const val z: Float = 1.0f
        }
        /** 読み込み中インジケータ(videoplayer_puff、44x44) */
        object LoadingIndicator {
            const val w: Double = 44.0
            const val h: Double = 44.0
            /**
             * Any z above 1.0 keeps the indicator in front of the mask; both must change together
             * to keep that order.
             */
            const val z: Float = 2.0f
        }
    }
}
