// Bamboo's site script: what the pages call to reach their next request.

var imageids = [];       // the order of the page's photos, set by CSource.scrollImages
var currentitem = null;  // the package item that the next chosen photo goes to

function setRefresh(url, ms) {
    setTimeout(function () { window.location = url; }, ms);
}

// back to the kiosk's start after the given seconds without a touch
function startKioskTimeout(seconds) {
    var timer;
    var restart = function () {
        clearTimeout(timer);
        timer = setTimeout(function () { window.location = '/kiosk/'; }, seconds * 1000);
    };
    $(document).on('click touchstart keydown', restart);
    restart();
}

function displaySearch() {
    $('#searchbox').show();
}

// registration orders: package groups, and the hidden orderedpackages / orderedaddons fields
function showPackages(groupclass) {
    $('[class$="_group"]').hide();
    $('.' + groupclass).show();
}

function orderedField(code) {
    return $('#addons #' + code + '_button').length > 0 ? $('#orderedaddons') : $('#orderedpackages');
}

function selectPackage(code) {
    var field = orderedField(code);
    var codes = field.val() ? field.val().split(',') : [];
    if (codes.indexOf(code) < 0) codes.push(code);
    field.val(codes.join(','));
    $('#' + code + '_button').hide();
    $('#' + code + '_selected').show();
}

function deselectPackage(code) {
    var field = orderedField(code);
    field.val(field.val().split(',').filter(function (c) { return c && c != code; }).join(','));
    $('#' + code + '_selected').hide();
    $('#' + code + '_button').show();
}

$(function () {
    $('#orderedpackages, #orderedaddons').each(function () {
        $.each($(this).val().split(','), function (i, code) {
            if (code) selectPackage(code);
        });
    });
});

// photos: full screen, preview, next and previous
function showimage(id) {
    $('#' + id).show();
}

function hideimage(id) {
    $('#' + id).hide();
}

function showpreview(id) {
    $('#preview' + id).show();
}

function hidepreview(id) {
    $('#preview' + id).hide();
}

function nextimage(id) {
    stepimage(id, 1);
}

function previousimage(id) {
    stepimage(id, -1);
}

function stepimage(id, step) {
    var i = imageids.indexOf(String(id));
    if (i < 0) return;
    $('.fullscreen, .preview').hide();
    showimage(imageids[(i + step + imageids.length) % imageids.length]);
}

// kiosk: choose an item of the package, then a photo for it; CONTINUE adds the package to the cart
function kimage2(rid) {
    currentitem = String(rid);
    $('.kioskitem').removeClass('kioskitemselected');
    $('#' + rid + '-packageitem').addClass('kioskitemselected');
}

function kimage(id) {
    if (currentitem == null) return;
    var src = $('#' + id).attr('src');
    $('#' + currentitem + '-packageitem').attr('imageurl', src);
    $('#' + currentitem + '-selectedimage').html('<img src="' + src + '" class="kioskselectedimg">').show();
    $('#' + currentitem + '-packageitemdone').hide();
    var empty = $('.kioskitem').filter(function () { return !$(this).attr('imageurl'); });
    if (empty.length > 0) {
        kimage2(empty.first().attr('id').replace('-packageitem', ''));
    } else {
        $('#continuebutton').show();
    }
}

function kioskaddtocart(codes, pcode, ac) {
    var items = $('.kioskitem').map(function () {
        return $(this).attr('plucode') + ',' + $(this).attr('imageurl') + ',' + $(this).attr('name');
    }).get().join(';');
    window.location = '/kiosk/addtocart/?codes=' + encodeURIComponent(codes) + '&pcode=' + encodeURIComponent(pcode)
        + '&ac=' + ac + '&items=' + encodeURIComponent(items);
}

function showmoreimages() {
    $('.moreimagestoshow').show();
    $('.showmoreimages').hide();
}
