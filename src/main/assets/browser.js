// Run after each page load: links that ask for a new window get the "newtab:" prefix,
// which BrowserClient opens outside the in-app browser.
(function () {
    var links = document.querySelectorAll('a[target="_blank"]');
    for (var i = 0; i < links.length; i++) {
        var href = links[i].getAttribute('href');
        if (href && href.indexOf('newtab:') !== 0) links[i].href = 'newtab:' + links[i].href;
    }
})();
