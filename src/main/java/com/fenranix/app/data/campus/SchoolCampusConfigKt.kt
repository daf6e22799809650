/*
 * Holds JavaScript snippets injected into campus web pages: one fills and submits a login form,
 * the others pull library loans, the timetable, exams, grades, library seat counts and live
 * sessions. Each extractor calls onResult on the page global AndroidCampus once with a JSON array
 * string, and reports nothing when that global is absent. The loan, grade and live extractors try
 * a cookie-carrying REST fetch before scraping the DOM. Every extractor re-runs on a timer until
 * it finds data or its counter runs out, then reports an empty array. jsonStr makes quoted JS
 * literals for splicing values into templates.
 */
@file:JvmName("SchoolCampusConfigKt")

package com.fenranix.app.data.campus

/**
 * Reads the library loan list. findJwt scans localStorage, then sessionStorage, for keys matching
 * its token regex. It returns a value with exactly three dot-separated parts, or the string jwt
 * field of a value that parses as JSON, and a Bearer header is added only when one is found. Loans
 * come from loan, loans or data.loan. due keeps the first YYYY-MM-DD in the raw value, overdue
 * needs a parseable due date before now, renewable is true unless explicitly false, and untitled
 * rows are dropped. An empty or failed fetch falls back to loan-like DOM cards, with due read
 * after 到期, 应还 or Due; up to 40 retries run 600 ms apart.
 */
private const val ACCOUNT_EXTRACT_JS = """
(function(){
  var t=0;
  function done(list){ if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(list||[])); }
  function findJwt(){
    try{
      var stores=[localStorage,sessionStorage];
      for(var s=0;s<stores.length;s++){var st=stores[s];for(var i=0;i<st.length;i++){var k=st.key(i);
        if(/jwt|token|primo/i.test(k)){var v=st.getItem(k);
          if(v&&v.split('.').length===3)return v;
          try{var o=JSON.parse(v); if(o&&typeof o.jwt==='string')return o.jwt;}catch(e){}}}}
    }catch(e){}
    return '';
  }
  function fmtDate(s){ if(!s)return ''; var m=String(s).match(/\d{4}-\d{2}-\d{2}/); return m?m[0]:String(s); }
  function viaRest(){
    var jwt=findJwt();
    var base=location.origin+'/primaws/rest/priv/account/loans?vid=86XJU_INST:XJTU&lang=zh';
    var h={}; if(jwt)h['Authorization']='Bearer '+jwt;
    return fetch(base,{headers:h,credentials:'include'}).then(function(r){return r.json();}).then(function(j){
      var arr=(j&&(j.loan||j.loans||(j.data&&j.data.loan)))||[];
      return arr.map(function(x){
        var due=x.dueDate||x.duedate||x.endTime||x.dueDateTime||'';
        var now=Date.now(), od=false; var dd=Date.parse(due); if(!isNaN(dd))od=dd<now;
        return {title:(x.title||x.description||'').trim(), author:(x.author||x.creator||'').trim(),
                due:fmtDate(due), renewable:(x.renewable!==false), overdue:od};
      }).filter(function(e){return e.title;});
    });
  }
  function viaDom(){
    var out=[]; var cards=document.querySelectorAll('[class*="loan"],[class*="Loan"],prm-account-loan, .account-loan, md-list-item');
    cards.forEach(function(c){
      var tt=c.querySelector('h1,h2,h3,h4,a,[class*="title"]'); var title=tt?tt.textContent.trim():'';
      var txt=c.textContent||''; var dm=txt.match(/(到期|应还|Due)[^0-9]*(\d{4}-\d{2}-\d{2})/);
      if(title)out.push({title:title,author:'',due:dm?dm[2]:'',renewable:true,overdue:false});
    });
    return out;
  }
  function grab(){
    viaRest().then(function(list){
      if(list&&list.length){done(list);return;}
      var dom=viaDom();
      if(dom.length){done(dom);return;}
      if(t++<40){setTimeout(grab,600);return;}
      done([]);
    }).catch(function(){
      var dom=viaDom();
      if(dom.length){done(dom);return;}
      if(t++<40){setTimeout(grab,600);return;}
      done([]);
    });
  }
  grab();
})();
"""

/**
 * Waits up to 60 × 500 ms, about 30 s, for .mtt_arrange_item, then reports '[]'. The first room
 * part is the course name, with a trailing [n] removed. "3-4节" gives periods 3 and 4, "5节" gives 5
 * and 5, 星期一 to 星期六 map to 1 to 6, and 星期日 or 星期天 maps to 7. Only the first part with 周 and
 * a digit becomes weeks. Leftover parts with 校区 set campus, the first other one sets location,
 * and a room span overrides campus.
 */
private const val COURSE_EXTRACT_JS = """
(function(){
  var t=0;
  function grab(){
    var items=document.querySelectorAll('.mtt_arrange_item');
    if(items.length===0){ if(t++<60){setTimeout(grab,500);return;} if(window.AndroidCampus)AndroidCampus.onResult('[]'); return; }
    var rows=[];
    items.forEach(function(el){
      var kc=el.querySelector('.mtt_item_kcmc');
      var a=kc?kc.querySelector('a'):null;
      var code=a?a.textContent.trim():'';
      // 课名链接指向在线课程平台（畅课/TronClass）：/course/<id>/content → 抽 classId 关联网课
      var classId='';
      if(a){ var href=a.getAttribute('href')||a.href||''; var mm=href.match(/\/course\/(\d+)/); if(mm)classId=mm[1]; }
      var kcText=kc?kc.textContent.replace('【本】','').trim():'';
      if(code) kcText=kcText.replace(code,'').trim();
      var jx=el.querySelector('.mtt_item_jxbmc');
      var teacher=jx?jx.innerText.trim():'';
      var room=el.querySelector('.mtt_item_room');
      var rt=room?room.innerText:'';
      var parts=rt.split(/[,，]/).map(function(s){return s.trim();}).filter(function(s){return s.length;});
      var name=(parts[0]||kcText).replace(/\[\d+\]$/,'').trim();
      var weeks='',weekday=0,sp=0,ep=0,loc='',campus='';
      var used={0:1};
      parts.forEach(function(p,idx){
        if(idx===0) return;
        if(/周/.test(p)&&/\d/.test(p)&&!weeks){weeks=p;used[idx]=1;}
        else if(/星期/.test(p)){var w=p.replace('星期','').trim();weekday=(w==='日'||w==='天')?7:((w&&'一二三四五六'.indexOf(w)+1)||parseInt(w)||0);used[idx]=1;}
        else if(/节/.test(p)){var m=p.replace('节','').split('-');sp=parseInt(m[0])||0;ep=parseInt(m[1]!=null?m[1]:m[0])||sp;used[idx]=1;}
      });
      parts.forEach(function(p,idx){ if(used[idx])return; if(/校区/.test(p))campus=p; else if(!loc)loc=p; });
      var span=room?room.querySelector('span'):null;
      if(span&&span.textContent.trim())campus=span.textContent.trim();
      rows.push({name:name,code:code,teacher:teacher,weekday:weekday,startPeriod:sp,endPeriod:ep,location:loc,campus:campus,weeks:weeks,classId:classId});
    });
    if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(rows));
  }
  grab();
})();
"""

/**
 * Scrapes exam cards from the DOM only, skipping header cards and cards without a course heading.
 * field finds the first caption div whose text contains the label, such as 考试时间 for time or 座位号
 * for seat. It returns that div's tip span or else its first span, preferring the title attribute
 * over the text. With no span it returns the text after the first ASCII or full-width colon, so
 * 考试地点：A101 gives A101. done is true for cards inside .wdksap-ykks-content. Any found rows are
 * reported at once; otherwise it retries 40 times at 500 ms, about 20 s, then reports an empty
 * array.
 */
private const val EXAM_EXTRACT_JS = """
(function(){
  var t=0;
  function done(list){ if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(list||[])); }
  function field(card,label){
    var divs=card.querySelectorAll('.bh-text-caption');
    for(var i=0;i<divs.length;i++){
      var txt=divs[i].textContent||'';
      if(txt.indexOf(label)>-1){
        var sp=divs[i].querySelector('span.sbjd-shyj-tip')||divs[i].querySelector('span');
        if(sp)return (sp.getAttribute('title')||sp.textContent||'').trim();
        return txt.replace(/^[\s\S]*?[：:]/,'').trim();
      }
    }
    return '';
  }
  function grab(){
    var cards=document.querySelectorAll('.scenes-cbrt-card-item');
    var rows=[];
    cards.forEach(function(card){
      if(card.classList.contains('scenes-cbrt-card-item-title'))return;
      var h=card.querySelector('h3.scenes-cbrt-title');
      var course=h?(h.getAttribute('title')||h.textContent||'').trim():'';
      if(!course)return;
      var tag=card.querySelector('a.bh-tag');
      var term=tag?(tag.getAttribute('title')||tag.textContent||'').trim():'';
      var isDone=(card.closest&&card.closest('.wdksap-ykks-content')!=null);
      rows.push({course:course,term:term,time:field(card,'考试时间'),location:field(card,'考试地点'),
        teacher:field(card,'主讲教师'),seat:field(card,'座位号'),done:isDone});
    });
    if(rows.length){done(rows);return;}
    if(t++<40){setTimeout(grab,500);return;}
    done([]);
  }
  grab();
})();
"""

/**
 * Reads grade rows. A row is numeric only when DJCJLXDM is the string 100. Numeric rows prefer ZCJ
 * and fall back to DJCJMC, while other rows prefer DJCJMC and fall back to ZCJ. num turns XF, JDF
 * and XFJD into credits, gpa and creditGpa: 3.5 stays 3.5, and anything parseFloat rejects, such
 * as an empty string, becomes 0. The REST call POSTs an empty querySetting and asks only for page
 * 1 with size 1000. It reads rows from any of three data keys and drops rows without a course. The
 * DOM fallback reads the same fields from data attributes on a.j-row-edit, using the term code as
 * term. Retries run 30 times at 700 ms.
 */
private const val GRADE_EXTRACT_JS = """
(function(){
  var t=0;
  function done(list){ if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(list||[])); }
  function num(x){ var n=parseFloat(x); return isNaN(n)?0:n; }
  function row(x){
    var numeric=(String(x.DJCJLXDM)==='100');
    var dj=(x.DJCJMC!=null&&x.DJCJMC!=='')?String(x.DJCJMC):'';
    var score=numeric?((x.ZCJ!=null&&x.ZCJ!=='')?String(x.ZCJ):dj):(dj||(x.ZCJ!=null?String(x.ZCJ):''));
    return {term:String(x.XNXQMC||x.KSXNXQMC||x.XNXQDM||'').trim(),termCode:String(x.XNXQDM||'').trim(),
      course:String(x.KCM||'').trim(),code:String(x.KCH||'').trim(),score:String(score).trim(),
      credits:num(x.XF),gpa:num(x.JDF),creditGpa:num(x.XFJD),numeric:numeric};
  }
  function viaRest(){
    var url=location.origin+'/jwapp/sys/cjcx/modules/cjcx/xscjcx.do';
    var body='querySetting='+encodeURIComponent('[]')+'&pageSize=1000&pageNumber=1';
    return fetch(url,{method:'POST',credentials:'include',
      headers:{'Content-Type':'application/x-www-form-urlencoded; charset=UTF-8','X-Requested-With':'XMLHttpRequest'},
      body:body}).then(function(r){return r.json();}).then(function(j){
        var d=j&&j.datas&&(j.datas.xscjcx||j.datas.jddzpjcxcj||j.datas.cxxscj);
        var rows=(d&&d.rows)||[];
        return rows.map(row).filter(function(e){return e.course;});
      });
  }
  function viaDom(){
    var out=[];
    document.querySelectorAll('a.j-row-edit').forEach(function(a){
      var name=(a.getAttribute('data-kcm')||'').trim(); if(!name)return;
      var numeric=(String(a.getAttribute('data-djcjlxdm'))==='100');
      var dj=(a.getAttribute('data-djcjmc')||'').trim();
      var zcj=(a.getAttribute('data-zcj')||'').trim();
      var score=numeric?(zcj||dj):(dj||zcj);
      var xq=a.getAttribute('data-xnxqdm')||'';
      out.push({term:xq,termCode:xq,course:name,code:(a.getAttribute('data-kch')||'').trim(),
        score:String(score).trim(),credits:num(a.getAttribute('data-xf')),
        gpa:num(a.getAttribute('data-jdf')),creditGpa:num(a.getAttribute('data-xfjd')),numeric:numeric});
    });
    return out;
  }
  function grab(){
    viaRest().then(function(list){
      if(list&&list.length){done(list);return;}
      var d=viaDom(); if(d.length){done(d);return;}
      if(t++<30){setTimeout(grab,700);return;} done([]);
    }).catch(function(){
      var d=viaDom(); if(d.length){done(d);return;}
      if(t++<30){setTimeout(grab,700);return;} done([]);
    });
  }
  grab();
})();
"""

/**
 * Fills and submits the login form, and reports nothing back. It polls for #username and
 * #password, or inputs with those names, 25 more times at 400 ms, about 10 s, then quietly stops.
 * %USER% and %PASS% sit bare in an assignment, so they must be replaced by complete JS
 * expressions, such as jsonStr output, before injection. The input and change events bubble so
 * that listeners bound to those fields see the new values. Submission tries, in order, the first
 * matching submit-like button, form.requestSubmit, form.submit, and finally an Enter keydown on
 * the password field.
 */
private const val LOGIN_FILL_JS = """
(function(){
  var t=0;
  function fill(){
    var u=document.querySelector('#username, input[name=username]');
    var p=document.querySelector('#password, input[name=password]');
    if(!u||!p){ if(t++<25){setTimeout(fill,400);} return; }
    u.value=%USER%; p.value=%PASS%;
    u.dispatchEvent(new Event('input',{bubbles:true}));
    p.dispatchEvent(new Event('input',{bubbles:true}));
    u.dispatchEvent(new Event('change',{bubbles:true}));
    p.dispatchEvent(new Event('change',{bubbles:true}));
    var btn=document.querySelector('#login_submit,button[type=submit],.login-box-btn,input[type=submit],.btn-submit,button.btn,a.btn');
    if(btn){btn.click();}
    else if(p.form&&p.form.requestSubmit){p.form.requestSubmit();}
    else if(p.form){p.form.submit();}
    else { p.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13,bubbles:true})); }
  }
  fill();
})();
"""

/**
 * Counts library seats per area. Each #domsp link with an id is an area, and its parent text
 * 空座:n/总数:m gives fallback free and total counts, or -1 when that text is absent. Each area's seat
 * map is fetched with cookies. If the fetch fails or the response lacks seat, the fallback counts
 * are used, with -1 clamped to 0 and lonely set to -1. A seat is taken when its value is loosely
 * unequal to 0. lonely counts free seats whose ids, split into prefix and trailing number, have no
 * taken neighbour at n-1 or n+1. With A1 taken and A2 to A4 free, A3 and A4 count, so lonely is 2.
 * The per-area catch keeps Promise.all from rejecting.
 */
private const val SEAT_EXTRACT_JS = """
(function(){
  var t=0;
  function go(){
    var links=document.querySelectorAll('#domsp a[id]');
    if(links.length===0){ if(t++<40){setTimeout(go,500);return;} if(window.AndroidCampus)AndroidCampus.onResult('[]'); return; }
    var areas=[];
    links.forEach(function(a){
      var key=a.id; if(!key)return;
      var name=(a.textContent||'').replace(/&nbsp;/g,'').trim();
      var pt=a.parentNode?a.parentNode.textContent:'';
      var mm=pt.match(/空座:(\d+)\/总数:(\d+)/);
      areas.push({key:key,name:name,free:mm?parseInt(mm[1]):-1,total:mm?parseInt(mm[2]):-1});
    });
    Promise.all(areas.map(function(ar){
      return fetch('/qseat?sp='+encodeURIComponent(ar.key),{credentials:'include'})
        .then(function(r){return r.text();})
        .then(function(txt){
          var res=null; try{res=JSON.parse(txt);}catch(e){}
          var seat=(res&&res.seat)?res.seat:null;
          if(!seat){return {name:ar.name,free:ar.free<0?0:ar.free,total:ar.total<0?0:ar.total,lonely:-1,occupied:{}};}
          var occ={},free=0,total=0,byPN={};
          Object.keys(seat).forEach(function(id){
            if(!id)return; total++;
            var isOcc=(seat[id]!=0); occ[id]=isOcc; if(!isOcc)free++;
            var m=id.match(/^(.*?)(\d+)$/);
            if(m){var pre=m[1],n=parseInt(m[2],10); (byPN[pre]=byPN[pre]||{})[n]=isOcc;}
          });
          var lonely=0;
          Object.keys(seat).forEach(function(id){
            if(seat[id]!=0)return;
            var m=id.match(/^(.*?)(\d+)$/); if(!m)return;
            var pre=m[1],n=parseInt(m[2],10);
            var lOcc=(byPN[pre][n-1]===true), rOcc=(byPN[pre][n+1]===true);
            if(!lOcc&&!rOcc)lonely++;
          });
          return {name:ar.name,free:free,total:total,lonely:lonely,occupied:occ};
        })
        .catch(function(){return {name:ar.name,free:ar.free<0?0:ar.free,total:ar.total<0?0:ar.total,lonely:-1,occupied:{}};});
    })).then(function(list){
      if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(list));
    });
  }
  go();
})();
 """

/**
 * Lists live sessions of the online course open in the page. The course id is the digits after
 * /course/ in the path; without one, REST yields nothing and the DOM is tried. From the activities
 * feed, only items whose type contains live and that have an id are kept. fmt turns
 * YYYY-MM-DDThh:mm:ss.sss into YYYY.MM.DD hh:mm by swapping T for a space, cutting at the first
 * dot, turning dashes into dots and keeping 16 characters. statusCn tests the not-started patterns
 * first, because pending also contains end. The DOM fallback needs at least five cells per row and
 * takes the id from a #/n/detail link. Retries run 30 times at 700 ms.
 */
private const val TRONCLASS_LIVES_JS = """
(function(){
  var t=0;
  function done(list){ if(window.AndroidCampus)AndroidCampus.onResult(JSON.stringify(list||[])); }
  function cid(){ var m=location.pathname.match(/\/course\/(\d+)/); return m?m[1]:''; }
  function fmt(s){ if(!s)return ''; return String(s).replace('T',' ').replace(/\..*$/,'').replace(/-/g,'.').slice(0,16); }
  function statusCn(s){ s=String(s||'').toLowerCase();
    if(/not.?start|pending|未开始/.test(s))return '未开始';
    if(/living|ongoing|broadcast|进行/.test(s))return '进行中';
    if(/end|finish|over|结束/.test(s))return '已结束';
    return s; }
  function viaRest(){
    var c=cid(); if(!c)return Promise.resolve([]);
    return fetch(location.origin+'/api/courses/'+c+'/activities',
      {credentials:'include',headers:{'X-Requested-With':'XMLHttpRequest'}})
      .then(function(r){return r.json();}).then(function(j){
        var arr=(j&&(j.activities||j.data))||[];
        return arr.filter(function(a){return String(a.type||'').indexOf('live')>-1;}).map(function(a){
          var d=a.data||{};
          var st=a.start_time||d.start_time||a.startTime||'';
          var stt=d.live_status||a.live_status||d.status||a.status||'';
          return {id:String(a.id||''),title:String(a.title||a.name||'').trim(),time:fmt(st),status:statusCn(stt)};
        }).filter(function(e){return e.id;});
      });
  }
  function viaDom(){
    var out=[];
    document.querySelectorAll('.ivu-table-body tr.ivu-table-row').forEach(function(tr){
      var tds=tr.querySelectorAll('td'); if(tds.length<5)return;
      var title=(tds[0].textContent||'').trim();
      var time=(tds[1].textContent||'').replace(/\s+/g,' ').trim();
      var status=(tds[3].textContent||'').replace(/\s+/g,' ').trim();
      var a=tds[4].querySelector('a[href*="/detail"]'); var id='';
      if(a){var m=(a.getAttribute('href')||'').match(/#\/(\d+)\/detail/); if(m)id=m[1];}
      if(id||title)out.push({id:id,title:title,time:time,status:status});
    });
    return out;
  }
  function grab(){
    viaRest().then(function(list){
      if(list&&list.length){done(list);return;}
      var d=viaDom(); if(d.length){done(d);return;}
      if(t++<30){setTimeout(grab,700);return;} done([]);
    }).catch(function(){
      var d=viaDom(); if(d.length){done(d);return;}
      if(t++<30){setTimeout(grab,700);return;} done([]);
    });
  }
  grab();
})();
"""

/** 转成带双引号的 JS 字符串字面量（转义反斜杠、引号和换行，去掉回车）。 */
internal fun jsonStr(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
