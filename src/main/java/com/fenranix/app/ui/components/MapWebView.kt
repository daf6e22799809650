/*
 * Shows a list of map points in a WebView and reports marker taps back to Compose, with a plain
 * Compose message when no WebView can be created. The composable first checks whether a WebView
 * can be constructed at all. If it can, it builds a complete HTML page with the points embedded as
 * a JavaScript array, using the AMap JS API or a Leaflet page, and loads it once. Later
 * recompositions with the same page only call the page's focusPoint for selectedId. A tap on a
 * marker calls the injected "Android" bridge, which hands the id to onSelect on the UI thread.
 */
package com.fenranix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fenranix.app.data.model.MapPoint

/**
 * 统一地图 WebView。
 * - provider="amap" 且 amapKey 不空 → 用高德 JS API
 * - 否则 → Leaflet（amap 空 key 兜底）
 * 通过 JavaScript 接口回调：地图点标记 → onSelect 回传 poi 的 id 给 Compose。
 */
@Composable
fun MapWebView(
    provider: String,
    amapKey: String,
    points: List<MapPoint>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** WebView 不可用时的降级内容 */
    nativeFallback: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            androidx.compose.material3.Text("🗺 地图暂不可用", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            androidx.compose.material3.Text("本机未安装 System WebView（或受限），已使用纯软件降级：请用下方列表查看与导航。",
                style = MaterialTheme.typography.bodySmall)
        }
    }
) {
    // Used only by the probe below; the real WebView is created from the factory's own context.
    val ctx = LocalContext.current
    // 首次组合时验证 WebView 可用性，不可用直接降级，不进入 AndroidView。
    val webViewAvailable = remember {
        // Constructing a WebView throws when the system WebView package is missing or disabled,
        // and runCatching turns any such throwable into false. With no keys, remember runs this
        // probe once while the composable stays in composition.
        runCatching {
            val t = android.webkit.WebView(ctx)
            // The probe only tests construction, so it is destroyed at once and the displayed
            // WebView is built later in the factory.
            t.destroy()
            true
        }.getOrElse { false }
    }
    if (!webViewAvailable) {
        // WebView 不可用 → 显示降级内容
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            nativeFallback()
        }
        // Returning here keeps AndroidView out of the composition, so no WebView is ever created
        // on this path.
        return
    }
    // amap 但 key 空 → 使用 OSM
    val effProvider = if (provider == "amap" && amapKey.isBlank()) "osm" else provider
    // selectedId is not a key, so changing the selection keeps the same html string and leads to a
    // focus call in update rather than a page reload.
    val html = remember(effProvider, amapKey, points) {
        buildMapHtml(effProvider, amapKey, points)
    }
    AndroidView(
        factory = { c ->
            val t = android.webkit.WebView(c)
            t.settings.apply {
                // Both generated pages are pure JavaScript, and the bridge below only works with
                // scripts enabled.
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                allowFileAccess = false
            }
            t.addJavascriptInterface(object {
                // Without this annotation the method is not visible to page JavaScript as
                // Android.onSelect.
                @android.webkit.JavascriptInterface
                fun onSelect(id: String) {
                    // Bridge calls arrive on a WebView background thread, so post moves the
                    // Compose callback onto the view's UI thread.
                    t.post { onSelect(id) }
                }
            }, "Android")
            t
        },
        modifier = modifier.fillMaxSize(),
        update = { t ->
            if (t.tag != html) {
                // The tag holds the last loaded html, and it is compared by string equality. On
                // the first update the tag is null, so the page loads. A pass that reloads the
                // page does not call focusPoint.
                t.tag = html
                // The https base URL becomes the page's origin and resolves relative URLs.
                // runCatching ignores any failure to load.
                runCatching { t.loadDataWithBaseURL("https://fuse.map/", html, "text/html", "UTF-8", null) }
            } else {
                // The window.focusPoint guard makes this a no-op while the page script has not yet
                // defined the function. The id is escaped so that a quote inside it cannot end the
                // JavaScript string: a'b becomes 'a\'b'.
                runCatching { t.evaluateJavascript("window.focusPoint && focusPoint('${jsEsc(selectedId)}')", null) }
            }
        }
    )
}

private fun jsEsc(s: String) = s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c").replace("\n", " ").replace("\r", " ")

private fun buildMapHtml(provider: String, amapKey: String, points: List<MapPoint>): String {
    // Produces a JavaScript array literal such as
    // [{id:'p1',name:'A',category:'',lng:108.1,lat:34.2,address:'',description:''}], or "[]" for
    // an empty list. lng and lat are Doubles and are inserted as bare numbers.
    val ptsJs = points.joinToString(",", "[", "]") { p ->
        "{id:'${jsEsc(p.id)}',name:'${jsEsc(p.name)}',category:'${jsEsc(p.category)}',lng:${p.lng},lat:${p.lat},address:'${jsEsc(p.address)}',description:'${jsEsc(p.description)}'}"
    }
    // The first point centers the initial view. The constants below are used only when the list is
    // empty.
    val first = points.firstOrNull()
    val centerLng = first?.lng ?: 108.652
    val centerLat = first?.lat ?: 34.246

    // Both pages define POINTS and focusPoint and send marker clicks to Android.onSelect. The AMap
    // page orders positions as [lng, lat], while Leaflet uses [lat, lng]. The Leaflet page polls
    // for its library every 100 ms for up to 120 tries before it shows its error text.
    return if (provider == "amap") buildAmapHtml(amapKey, ptsJs, centerLng, centerLat)
    else buildOsmHtml(ptsJs, centerLng, centerLat)
}

/** 高德 JS API 版 */
private fun buildAmapHtml(amapKey: String, ptsJs: String, cx: Double, cy: Double) = """
<!DOCTYPE html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>html,body,#container{height:100%;margin:0;padding:0}
.iw{background:#fff;border-radius:10px;padding:8px 12px;box-shadow:0 4px 16px rgba(0,0,0,.18);font:14px/1.4 -apple-system,system-ui,sans-serif}
.iw b{font-size:15px}.iw small{color:#888}</style>
<script src="https://webapi.amap.com/maps?v=2.0&key=${jsEsc(amapKey)}"></script>
</head><body><div id="container"></div>
<script>
var POINTS=$ptsJs;var markers={};var info=null;var map=null;
function esc(s){return String(s==null?'':s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/"/g,'&quot;').replace(/'/g,'&#39;');}
function focusPoint(id){var p=null;for(var i=0;i<POINTS.length;i++){if(POINTS[i].id===id){p=POINTS[i];break;}}
  if(!p||!map)return;map.setZoomAndCenter(16,[p.lng,p.lat]);openInfo(p);}
function openInfo(p){if(!info)info=new AMap.InfoWindow({isCustom:true,offset:new AMap.Pixel(0,-36)});
  info.setContent('<div class="iw"><b>'+esc(p.name)+'</b><br><small>'+esc(p.category||'')+(p.address?' · '+esc(p.address):'')+'</small></div>');
  info.open(map,[p.lng,p.lat]);}
function init(){
  map=new AMap.Map('container',{zoom:15,center:[$cx,$cy],resizeEnable:true});
  POINTS.forEach(function(p){
    var m=new AMap.Marker({position:new AMap.LngLat(p.lng,p.lat),title:p.name});
    m.on('click',function(){openInfo(p);if(window.Android)Android.onSelect(p.id);});
    m.setMap(map);markers[p.id]=m;
  });
}
if(window.AMap){init();}else{document.addEventListener('DOMContentLoaded',function(){if(window.AMap)init();});}
</script></body></html>
""".trimIndent()

/** Leaflet + 高德栅格瓦片版（amap 空 key 兜底） */
private fun buildOsmHtml(ptsJs: String, cx: Double, cy: Double) = """
<!DOCTYPE html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<link rel="stylesheet" href="https://cdn.bootcdn.net/ajax/libs/leaflet/1.9.4/leaflet.css"
  onerror="var l=document.createElement('link');l.rel='stylesheet';l.href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css';document.head.appendChild(l);"/>
<script src="https://cdn.bootcdn.net/ajax/libs/leaflet/1.9.4/leaflet.js"
  onerror="var s=document.createElement('script');s.src='https://fastly.jsdelivr.net/npm/leaflet@1.9.4/dist/leaflet.js';s.onerror=function(){var u=document.createElement('script');u.src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js';document.head.appendChild(u);};document.head.appendChild(s);"></script>
<style>html,body,#map{height:100%;margin:0;padding:0;background:#e9eef2}
#err{position:absolute;inset:0;display:none;align-items:center;justify-content:center;color:#888;font:13px/1.5 system-ui,sans-serif;text-align:center;padding:0 24px}</style>
</head><body><div id="map"></div><div id="err">地图加载失败（网络受限）<br>请用下方列表查看与导航</div>
<script>
// 高德栅格瓦片为 GCJ-02，与点坐标同系 → 直接打点，无需坐标纠偏。
var POINTS=$ptsJs;var markers={};var map=null;
function esc(s){return String(s==null?'':s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/"/g,'&quot;').replace(/'/g,'&#39;');}
function focusPoint(id){var p=null;for(var i=0;i<POINTS.length;i++){if(POINTS[i].id===id){p=POINTS[i];break;}}
  if(!p||!map)return;map.invalidateSize();map.setView([p.lat,p.lng],17);if(markers[id])markers[id].openPopup();}
function init(){
  if(map||!window.L)return;
  map=L.map('map',{zoomControl:true,attributionControl:false}).setView([$cy,$cx],15);
  L.tileLayer('https://wprd0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&style=7&x={x}&y={y}&z={z}',
    {maxZoom:18,minZoom:3,subdomains:'1234'}).addTo(map);
  POINTS.forEach(function(p){
    var m=L.marker([p.lat,p.lng]).addTo(map);
    m.bindPopup('<b>'+esc(p.name)+'</b><br>'+esc(p.category||'')+(p.address?' · '+esc(p.address):''));
    m.on('click',function(){if(window.Android)Android.onSelect(p.id);});
    markers[p.id]=m;});
  // WebView 容器初始尺寸常为 0 → Leaflet 视口 0、瓦片不加载；多次 invalidateSize 强制重算。
  function fix(){if(map)map.invalidateSize();}
  setTimeout(fix,60);setTimeout(fix,250);setTimeout(fix,800);
  window.addEventListener('resize',fix);
}
// 轮询等待 Leaflet（含 onerror 回退）就绪；超时仍未就绪 → 显示降级提示，不再空白。
var tries=0;
function boot(){if(window.L){init();}else if(tries++<120){setTimeout(boot,100);}else{document.getElementById('err').style.display='flex';}}
boot();
window.addEventListener('load',function(){init();if(map)map.invalidateSize();});
</script></body></html>
""".trimIndent()
